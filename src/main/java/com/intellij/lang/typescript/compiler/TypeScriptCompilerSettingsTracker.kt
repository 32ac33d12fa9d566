package com.intellij.lang.typescript.compiler

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ModificationTracker
import java.util.concurrent.atomic.AtomicLong

/**
 * Counts the changes of the project's [TypeScriptCompilerSettings], so what depends on them can be cached.
 */
@Service(Service.Level.PROJECT)
class TypeScriptCompilerSettingsTracker : ModificationTracker {
  /**
   * Atomic, so setters on different threads don't lose increments. The count only grows.
   */
  private val myCount = AtomicLong()

  override fun getModificationCount(): Long = myCount.get()

  fun incModificationCount() {
    myCount.incrementAndGet()
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): TypeScriptCompilerSettingsTracker = project.getService(TypeScriptCompilerSettingsTracker::class.java)
  }
}
