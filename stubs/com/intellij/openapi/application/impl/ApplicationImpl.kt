// Stand-in for the IDE platform's application: plugin.xml services and extensions, the AWT event thread
// as the IDE's event thread, and a pool of daemon threads.
package com.intellij.openapi.application.impl

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.util.Condition
import com.intellij.serviceContainer.ComponentManagerImpl
import com.intellij.serviceContainer.ExtensionBean
import com.intellij.serviceContainer.PluginXml
import java.awt.EventQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class ApplicationImpl(private val unitTestMode: Boolean) : ComponentManagerImpl(null), Application {
  val pluginXml: PluginXml = PluginXml.load()
  override val serviceImplementations: Map<String, String> get() = pluginXml.applicationServices
  override val serviceLevel: Service.Level get() = Service.Level.APP

  val pool: ExecutorService = Executors.newCachedThreadPool { runnable ->
    Thread(runnable, "ApplicationImpl pooled thread").apply { isDaemon = true }
  }

  private val extensionInstances = ConcurrentHashMap<ExtensionBean, Any>()
  private val beanClasses = mapOf("com.intellij.codeInsight.declarativeInlayProvider" to "com.intellij.codeInsight.hints.declarative.InlayHintsProviderExtensionBean")

  /** The extensions of a point, each made once from the class its plugin.xml tag names. */
  fun getExtensions(extensionPoint: String): List<Any> = pluginXml.extensions.filter { it.extensionPoint == extensionPoint }.map(::getExtension)

  fun getExtension(bean: ExtensionBean): Any = extensionInstances.computeIfAbsent(bean) {
    // the IDE's points whose extensions are beans of the tag, such as declarative inlay providers
    beanClasses[bean.extensionPoint]?.let { return@computeIfAbsent Class.forName(it).getConstructor(ExtensionBean::class.java).newInstance(bean) }
    val implementation = Class.forName(bean.implementationClass!!)
    bean.attributes["fieldName"]?.let { return@computeIfAbsent implementation.getField(it).get(null) }
    // a Kotlin object is its own single instance
    runCatching { implementation.getField("INSTANCE").get(null) }.getOrNull()?.takeIf(implementation::isInstance) ?: instantiate(implementation)
  }

  override fun isUnitTestMode(): Boolean = unitTestMode

  override fun isDispatchThread(): Boolean = EventQueue.isDispatchThread()

  override fun invokeLater(runnable: Runnable) = EventQueue.invokeLater(runnable)

  override fun invokeLater(runnable: Runnable, expired: Condition<*>) {
    @Suppress("UNCHECKED_CAST")
    EventQueue.invokeLater { if (!(expired as Condition<Any?>).value(null)) runnable.run() }
  }

  /**
   * Checks nothing, unlike IntelliJ, which fails when called without read access.
   */
  override fun assertReadAccessAllowed() {
  }

  override fun executeOnPooledThread(action: Runnable): Future<*> = pool.submit(action)

  override fun toString(): String = "Application"

  companion object {
    /** Makes the application of this process once; [unitTestMode] is on only under tests. */
    @JvmStatic
    @Synchronized
    fun start(unitTestMode: Boolean): ApplicationImpl =
      ApplicationManager.getApplication() as ApplicationImpl? ?: ApplicationImpl(unitTestMode).also { ApplicationManager.setApplication(it) }
  }
}
