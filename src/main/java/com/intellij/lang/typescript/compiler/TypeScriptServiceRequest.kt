/*
 * Base for queued service requests: execute runs doExecute and then sets wasExecuted, and two
 * requests are equal only when their class, args and PSI modification count at creation all match.
 */
package com.intellij.lang.typescript.compiler

import com.intellij.openapi.project.Project
import com.intellij.psi.util.PsiModificationTracker
import kotlin.coroutines.CoroutineContext

internal abstract class TypeScriptServiceRequest<ArgsT, Result>(
  protected val args: ArgsT,
  project: Project,
  coroutineContext: CoroutineContext
) : PrioritySuspendingTaskQueue.TaskBase<Result>(coroutineContext) {
  /**
   * Read once at construction, so a request made after a PSI change differs from an earlier one
   * with equal args.
   */
  private val psiModificationCount = PsiModificationTracker.getInstance(project).modificationCount

  var wasExecuted = false

  abstract suspend fun doExecute(): Result?

  final override suspend fun execute(): Result? =
    doExecute().also { wasExecuted = true }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as TypeScriptServiceRequest<*, *>

    if (args != other.args) return false
    if (psiModificationCount != other.psiModificationCount) return false

    return true
  }

  override fun hashCode(): Int {
    var result = args.hashCode()
    result = 31 * result + psiModificationCount.hashCode()
    return result
  }
}
