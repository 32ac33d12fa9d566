// Stand-in for the IDE platform's project: a folder on disk with the project services plugin.xml declares.
package com.intellij.openapi.project.impl

import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Condition
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.serviceContainer.ComponentManagerImpl
import com.intellij.util.messages.Topic
import java.nio.file.Path

class ProjectImpl(private val application: ApplicationImpl, private val folder: Path) : ComponentManagerImpl(application.coroutineScope), Project {
  init {
    Disposer.register(application, this)
  }

  override val serviceImplementations: Map<String, String> get() = application.pluginXml.projectServices
  override val serviceLevel: Service.Level get() = Service.Level.PROJECT

  override fun getName(): String = folder.fileName?.toString() ?: folder.toString()

  override fun getBasePath(): String = folder.toAbsolutePath().normalize().toString().replace('\\', '/')

  override fun isOpen(): Boolean = !isDisposed

  override fun isDefault(): Boolean = false

  override fun isInitialized(): Boolean = !isDisposed

  override fun getDisposed(): Condition<*> = Condition<Any?> { isDisposed }

  private val extensions = java.util.concurrent.ConcurrentHashMap<String, List<Any>>()

  /** The extensions of a project-level point, each made once for this project, with it given to their constructor. */
  fun getExtensions(extensionPoint: String): List<Any> = extensions.computeIfAbsent(extensionPoint) {
    application.pluginXml.extensions.filter { it.extensionPoint == extensionPoint }.map { instantiate(Class.forName(it.implementationClass!!)) }
  }

  private val userData = UserDataHolderBase()

  override fun <T> getUserData(key: Key<T>): T? = userData.getUserData(key)

  override fun <T> putUserData(key: Key<T>, value: T?) = userData.putUserData(key, value)

  override fun toString(): String = "Project '${getBasePath()}'"

  // last, so the listeners find the project complete
  init {
    for ((listener, topic) in application.pluginXml.projectListeners) {
      @Suppress("UNCHECKED_CAST")
      messageBus.connect(this).subscribe(Topic(Class.forName(topic) as Class<Any>), instantiate(Class.forName(listener)))
    }
  }

  // then the plug-ins' startup activities, as on opening
  init {
    for (activity in application.getExtensions("com.intellij.postStartupActivity")) {
      kotlinx.coroutines.runBlocking { (activity as com.intellij.openapi.startup.ProjectActivity).execute(this@ProjectImpl) }
    }
  }

  init {
    OPEN.add(this)
    Disposer.register(this) { OPEN.remove(this) }
  }

  companion object {
    /** The projects open now. */
    @JvmField
    val OPEN: MutableSet<Project> = java.util.concurrent.ConcurrentHashMap.newKeySet()
  }
}
