// Stand-in for the IDE platform's service container: makes services on first use, from plugin.xml or @Service.
package com.intellij.serviceContainer

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.util.Disposer
import com.intellij.util.messages.MessageBus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import java.lang.reflect.Constructor
import java.util.concurrent.ConcurrentHashMap

abstract class ComponentManagerImpl(parentScope: CoroutineScope?) : ComponentManager, Disposable {
  private val services = ConcurrentHashMap<Class<*>, Any>()
  private val bus = MessageBus()
  @Volatile private var disposed = false

  /** The scope of this container; each service gets a child of it, cancelled on dispose. */
  val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob(parentScope?.coroutineContext?.get(Job)) + Dispatchers.Default)

  /** Service interface name to implementation name, as plugin.xml declares them for this level. */
  protected abstract val serviceImplementations: Map<String, String>

  protected abstract val serviceLevel: Service.Level

  override fun <T : Any> getService(serviceClass: Class<T>): T? {
    services[serviceClass]?.let { return serviceClass.cast(it) }
    val implementation = serviceImplementations[serviceClass.name]?.let { Class.forName(it, true, serviceClass.classLoader) }
                         ?: serviceClass.takeIf { it.getAnnotation(Service::class.java)?.value?.contains(serviceLevel) == true }
                         ?: return null
    synchronized(this) {
      services[serviceClass]?.let { return serviceClass.cast(it) }
      check(!disposed) { "$this is disposed" }
      val instance = instantiate(implementation)
      services[serviceClass] = instance
      if (instance is Disposable) Disposer.register(this, instance)
      return serviceClass.cast(instance)
    }
  }

  /** Calls the constructor with the most parameters this container can supply: itself, a coroutine scope. */
  fun instantiate(implementation: Class<*>): Any {
    fun argument(type: Class<*>): Any? = when {
      type.isInstance(this) -> this
      type == CoroutineScope::class.java -> CoroutineScope(SupervisorJob(coroutineScope.coroutineContext[Job]) + Dispatchers.Default)
      else -> null
    }
    val constructor: Constructor<*> = implementation.declaredConstructors
      .filter { c -> c.getAnnotation(NonInjectable::class.java) == null && c.parameterTypes.all { argument(it) != null } }
      .maxByOrNull { it.parameterCount } ?: throw IllegalStateException("No constructor of $implementation to call")
    constructor.isAccessible = true
    return constructor.newInstance(*constructor.parameterTypes.map { argument(it) }.toTypedArray())
  }

  override fun isDisposed(): Boolean = disposed

  override fun getMessageBus(): MessageBus = bus

  override fun dispose() {
    disposed = true
    coroutineScope.cancel()
  }
}
