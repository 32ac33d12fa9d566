/*
 * Declares the contract an editor-side JavaScript language service fulfils: editor open and close
 * notifications, file acceptance checks, highlighting, quick fixes, a version and a status widget
 * item. The blocking `highlight` and the suspending `highlightSuspending` are each implemented by
 * default in terms of the other, so an implementation must override at least one of them to avoid
 * endless mutual calls. The companion helper saves edited documents and then restarts daemon
 * highlighting for a file.
 */
package com.intellij.lang.javascript.service

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.lang.javascript.integration.JSAnnotationError
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.progress.blockingContext
import com.intellij.openapi.progress.runBlockingMaybeCancellable
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lang.lsWidget.LanguageServiceWidgetItem
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.util.concurrency.annotations.RequiresReadLock
import com.intellij.util.containers.ContainerUtil
import com.intellij.util.text.SemVer
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.future.asCompletableFuture
import kotlinx.coroutines.future.await
import kotlinx.coroutines.job

interface JSLanguageService {
  
  fun openEditor(file: VirtualFile) {}
  fun closeLastEditor(file: VirtualFile) {}

  @Deprecated("Use and implement highlightSuspending instead")
  fun highlight(file: PsiFile): CompletableFuture<List<JSAnnotationError>?>? = runBlockingMaybeCancellable {
    // Starting undispatched runs `highlightSuspending` at once on the calling thread. The
    // enclosing blocking call waits for this child coroutine, so the returned future is already
    // complete.
    async(start = CoroutineStart.UNDISPATCHED) { highlightSuspending(file) }
  }.asCompletableFuture()

  @RequiresReadLock
  suspend fun highlightSuspending(file: PsiFile): List<JSAnnotationError>? {
    // The job is captured before entering blocking code so the cancellation hook below can attach
    // to the calling coroutine.
    val currentJob = currentCoroutineContext().job
    // Runs the legacy blocking `highlight` in a blocking context, so that code can observe
    // cancellation of this coroutine. A null future means no result and short-circuits to null.
    val future = blockingContext {
      highlight(file)
    } ?: return null
    // cancel the legacy future once the calling coroutine ends abnormally
    currentJob.invokeOnCompletion { cause ->
      if (cause != null) {
        future.cancel(true)
      }
    }
    // Suspends until the legacy future completes; if it was cancelled by the hook above, `await`
    // throws a cancellation exception instead of returning.
    return future.await()
  }

  fun canHighlight(file: PsiFile): Boolean
  fun isAcceptableForHighlighting(file: PsiFile): Boolean = true
  fun isAcceptable(file: VirtualFile): Boolean
  fun supportsInjectedFile(file: PsiFile): Boolean = false
  fun isServiceCreated(): Boolean
  fun getServiceVersion(): SemVer? = null

  /**
   * No service-provided quick fixes by default; implementations may map an error and its element
   * to intention actions.
   */
  fun getServiceFixes(file: PsiFile, element: PsiElement?, result: JSAnnotationError): Collection<IntentionAction> = ContainerUtil.emptyList()

  /**
   * Null means the service contributes no item to the language services status widget.
   */
  fun createWidgetItem(currentFile: VirtualFile?): LanguageServiceWidgetItem? = null
  
  companion object {
    @JvmStatic
    fun saveChangedFilesAndRestartHighlighting(file: PsiFile, changedFiles: Collection<VirtualFile>) {
      val project = file.project
      // Runs later on the UI thread; the project's `disposed` condition drops the runnable if the
      // project is closed first.
      ApplicationManager.getApplication().invokeLater(Runnable {
        changedFiles.forEach { changedFile ->
          FileDocumentManager.getInstance().getDocument(changedFile)?.let {
            FileDocumentManager.getInstance().saveDocument(it)
          }
        }
        // The restart comes after every save, so the re-run highlighting sees the saved state of
        // all changed files.
        DaemonCodeAnalyzer.getInstance(project).restart(file)
      }, project.disposed)
    }
  }
}
