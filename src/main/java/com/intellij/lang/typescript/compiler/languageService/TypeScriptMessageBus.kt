package com.intellij.lang.typescript.compiler.languageService

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic

/**
 * Tells the project that the state of its TypeScript service changed: started, stopped, or a new version.
 */
@Service(Service.Level.PROJECT)
class TypeScriptMessageBus(private val project: Project) {
  /**
   * Listeners run synchronously on the calling thread, all before this returns.
   */
  fun changed() {
    project.messageBus.syncPublisher(TOPIC).changed()
  }

  fun interface Listener {
    fun changed()
  }

  companion object {
    @JvmField
    val TOPIC: Topic<Listener> = Topic(Listener::class.java)

    /**
     * One instance per project, made by the platform on first request.
     */
    @JvmStatic
    fun get(project: Project): TypeScriptMessageBus = project.getService(TypeScriptMessageBus::class.java)
  }
}
