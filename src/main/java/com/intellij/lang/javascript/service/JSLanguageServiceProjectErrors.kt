/*
 * Collects diagnostics that a language service sends back and mirrors them into the IDE problems
 * view. Each push method starts a coroutine that has the subclass extract a file path and error
 * list, runs the errors through the filter inside a read action, and stores the result keyed by
 * path and error kind. The same call diffs the converted problems against what was last reported.
 * `setProjectContext` resets everything when the context changes and replaces the project-wide
 * global errors. Shared maps are guarded by synchronizing on this instance, and after `dispose` no
 * further state is reported.
 */
package com.intellij.lang.javascript.service

import com.intellij.analysis.problemsView.FileProblem
import com.intellij.analysis.problemsView.ProblemsCollector
import com.intellij.analysis.problemsView.ProblemsProvider
import com.intellij.lang.javascript.integration.JSAnnotationError
import com.intellij.lang.typescript.compiler.languageService.LanguageServiceInfo
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.readAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.Cancellation
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.CheckedDisposable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Pair
import com.intellij.openapi.vfs.LocalFileSystem
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * AnswerT is whatever raw answer the subclass knows how to split into a path and errors in
 * `getPathAndErrors`.
 */
abstract class JSLanguageServiceProjectErrors<AnswerT>(open val project: Project, private val myErrorFilter : JSAnnotationErrorsFilter) : Disposable, ProblemsProvider {
  companion object {
    val LOGGER = Logger.getInstance(JSLanguageServiceProjectErrors::class.java)
  }

  /**
   * Filtered errors per file path and kind; a key is removed when its list becomes empty, so any
   * stored list is non-empty.
   */
  protected val myErrors: MutableMap<Pair<String, ServiceError>, List<JSAnnotationError>> = HashMap()

  /**
   * Problem sets last handed to the problems collector per key, kept so the next answer can be
   * diffed and everything can be withdrawn on clear.
   */
  private val myNewErrors: MutableMap<Pair<String, ServiceError>, Set<FileProblem>> = HashMap()

  protected val myGlobalErrors: MutableList<JSAnnotationError> = CopyOnWriteArrayList()

  protected val myDisposable: CheckedDisposable = Disposer.newCheckedDisposable()

  /**
   * While this is null, incoming file answers are dropped in `processEventAnnotations`.
   */
  protected var myProjectContext: String? = null

  @Volatile
  protected var myDisposed = false

  @Synchronized
  fun setProjectContext(projectContext: String?,
                        globalErrors: List<JSAnnotationError>?) {
    if (myDisposed) return
    // A new context withdraws every reported problem and cancels pending updates before any new
    // global errors are applied.
    if (projectContext != myProjectContext) {
      myProjectContext = projectContext
      clear()

      cancelAllUpdates()
    }

    // List equality compares element by element, so resending the same global errors neither
    // re-reports nor queues an update.
    if (projectContext != null &&
        globalErrors != null &&
        globalErrors != myGlobalErrors) {
      // A copy is taken before clearing so the previous global problems can still be withdrawn.
      val old = ArrayList(myGlobalErrors)
      myGlobalErrors.clear()
      myGlobalErrors.addAll(globalErrors)
      reportGlobalErrorsNew(globalErrors, old)
      queueUpdate()
    }
  }

  @Synchronized
  private fun reportGlobalErrorsNew(newErrors: List<JSAnnotationError>, old : List<JSAnnotationError>) {
    val collector = ProblemsCollector.getInstance(project)

    val oldProblems = convertToFileProblem(old)
    val newProblems = convertToFileProblem(newErrors)

    oldProblems.forEach { collector.problemDisappeared(it) }
    newProblems.forEach { collector.problemAppeared(it) }
  }

  fun pushSyntaxErrors(
    answer: AnswerT,
    languageServiceInfo: LanguageServiceInfo?
  ) {
    handleAnswer(answer, ServiceError.SYNTAX, languageServiceInfo)
  }

  fun pushSemanticErrors(
    answer: AnswerT,
    languageServiceInfo: LanguageServiceInfo?
  ) {
    handleAnswer(answer, ServiceError.SEMANTICS, languageServiceInfo)
  }

  fun pushSuggestions(
    answer: AnswerT,
    languageServiceInfo: LanguageServiceInfo?
  ) {
    handleAnswer(answer, ServiceError.SUGGESTIONS, languageServiceInfo)
  }

  private fun handleAnswer(
    answer: AnswerT,
    serviceError: ServiceError,
    languageServiceInfo: LanguageServiceInfo?
  ) {
    val service = project.service<JSLanguageServiceProjectErrorsCoroutineScope>()
    // The push methods return at once; conversion, filtering and reporting happen later in this
    // coroutine.
    service.launch {
      if (myDisposed) return@launch
      try {
        // An update is queued only when the stored errors for the key actually changed.
        val queueUpdate = convertEventsToAnnotationsAndUpdateErrors(answer, serviceError, languageServiceInfo)
        if (queueUpdate) queueUpdate()
      }
      catch (e: Exception) {
        // Cancellation is passed on, other control-flow exceptions pass silently; anything else is
        // logged and not rethrown.
        if (e is CancellationException) throw e
        if (e !is ControlFlowException) LOGGER.error("Exception during project errors processing", e)
      }
    }
  }

  protected open fun cancelAllUpdates() {}

  protected open fun queueUpdate() {}

  private suspend fun convertEventsToAnnotationsAndUpdateErrors(
    answer: AnswerT,
    serviceError: ServiceError,
    languageServiceInfo: LanguageServiceInfo?
  ): Boolean {
    // Returning false means nothing changed and no update is queued.
    if (project.isDisposed || myDisposable.isDisposed) return false

    val pair = getPathAndErrors(answer, languageServiceInfo) ?: return false
    val path = pair.first
    val errors = pair.second

    // The hook receives the unfiltered errors for every kind, including suggestions.
    receivedDiagnostics(serviceError, path, errors)

    // Suggestions reach only the hook; they are never stored or shown as problems.
    if (serviceError === ServiceError.SUGGESTIONS) {
      return false
    }

    // The filter is suspending, so it is run blocking inside the read action
    val newElements = readAction {
      runBlockingCancellable {
        myErrorFilter.process(path, errors)
      }
    } ?: return false

    return processEventAnnotations(serviceError, path, newElements)
  }

  protected open fun receivedDiagnostics(serviceError: ServiceError, path: String, errors: List<JSAnnotationError>) {}

  @Synchronized
  private fun processEventAnnotations(serviceError: ServiceError, path: String, newElements: List<JSAnnotationError>): Boolean {
    // The context may have been cleared after the coroutine started; such an answer is discarded.
    val projectContext = myProjectContext
    if (projectContext == null) {
      return false
    }
    val key = Pair(path, serviceError)
    val oldElements = myErrors[key]
    handleNewProjectErrors(key, newElements)
    // If a file had 2 errors and now has none, the key is removed and true is returned; if it
    // never had an entry, false.
    if (newElements.isEmpty()) {
      myErrors.remove(key)
      return oldElements != null
    }
    myErrors[key] = newElements
    return newElements != oldElements
  }

  protected abstract fun getPathAndErrors(
    answer: AnswerT, languageServiceInfo: LanguageServiceInfo?): Pair<String, List<JSAnnotationError>>?

  @Synchronized
  protected fun handleNewProjectErrors(key: Pair<String, ServiceError>, newElements: List<JSAnnotationError>) {
    // A key not yet seen counts as having no reported problems.
    val oldEls: Set<FileProblem> = myNewErrors[key] ?: emptySet()

    val collector = ProblemsCollector.getInstance(project)
    if (newElements.isEmpty()) {
      if (oldEls.isNotEmpty()) {
        for (problem in oldEls) {
          collector.problemDisappeared(problem)
        }
        myNewErrors.remove(key)
      }
      return
    }

    val newEls = convertToFileProblem(newElements)

    val newProblems: Set<FileProblem> = HashSet(newEls)
    // An identical set causes no disappear/appear churn in the problems view.
    if (newProblems == oldEls) {
      return
    }

    myNewErrors[key] = newProblems

    // All old problems are withdrawn and then all new ones added, even those present in both sets.
    oldEls.forEach { collector.problemDisappeared(it) }
    newEls.forEach { collector.problemAppeared(it) }
  }

  private fun convertToFileProblem(newElements: List<JSAnnotationError>): Collection<FileProblem> {
    val destination = HashSet<FileProblem>()
    // Errors without an absolute path, or whose file is not found in the local file system, are
    // dropped; the set collapses duplicates, so 3 errors with one missing path give at most 2
    // problems.
    newElements.map { el ->
      val absoluteFilePath = el.absoluteFilePath
      return@map absoluteFilePath?.let {
        LocalFileSystem.getInstance().findFileByPath(it)?.let { file ->
          JSLanguageServiceFileProblem(this, el, file)
        }
      }
    }.filterNotNullTo(destination)
    return destination
  }

  @Synchronized
  private fun clear() {
    // Withdrawal runs non-cancelable so it completes even when the caller has been cancelled.
    Cancellation.executeInNonCancelableSection {
      clearNew()
    }
    myGlobalErrors.clear()
    myErrors.clear()
  }

  @Synchronized
  private fun clearNew() {
    // For a disposed project the collector is not touched, but the stored problems are still
    // forgotten.
    if (!project.isDisposed) {
      val collector = ProblemsCollector.getInstance(project)
      myNewErrors.forEach { (_, value) -> value.forEach { problem -> collector.problemDisappeared(problem) } }
      // Global problems are withdrawn here, which requires `clear` to empty the global list only
      // after this call.
      convertToFileProblem(myGlobalErrors).forEach { collector.problemDisappeared(it) }
    }
    myNewErrors.clear()
  }

  override fun dispose() {
    // The checked disposable is disposed first so answers already in flight stop at the isDisposed
    // check while state is cleared; the flag is set before clearing, so nothing is reported after it.
    Disposer.dispose(myDisposable)
    myDisposed = true
    clear()
  }

  /**
   * Supplies `handleAnswer` with a project-level coroutine scope that the platform passes in as
   * the constructor argument.
   */
  @Service(Service.Level.PROJECT)
  private class JSLanguageServiceProjectErrorsCoroutineScope(val cs: CoroutineScope) : CoroutineScope by cs

  /**
   * Part of the storage key, so syntax and semantic errors for the same file are tracked and
   * replaced independently.
   */
  enum class ServiceError {
    SYNTAX,
    SEMANTICS,
    SUGGESTIONS,
    GLOBAL
  }
}
