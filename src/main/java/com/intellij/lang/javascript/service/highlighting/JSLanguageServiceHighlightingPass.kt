/*
 * Runs a background highlighting pass for one file that asks a JavaScript language service for
 * errors, runs IDE inspections on those errors and publishes the combined highlights to the editor
 * and the problem view. Service errors are fetched first; inspections then run as a separate
 * coroutine in a project-level scope, and the pass waits for them only briefly. If they are slow,
 * service errors are shown alone first and the full set replaces them once the inspections finish.
 * When there is no service or it declines the file, all highlights for the file are cleared
 * instead.
 */
package com.intellij.lang.javascript.service.highlighting

import com.intellij.codeHighlighting.TextEditorHighlightingPass
import com.intellij.codeInsight.daemon.impl.BackgroundUpdateHighlightersUtil
import com.intellij.lang.javascript.integration.JSAnnotationError
import com.intellij.lang.javascript.service.JSLanguageService
import com.intellij.openapi.application.readAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.util.concurrency.annotations.RequiresReadLock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeout

class JSLanguageServiceHighlightingPass(
  project: Project,
  private val myLanguageService: JSLanguageService?,
  private val myFile: PsiFile,
  document: Document,
  private val myServiceName: String,
) : TextEditorHighlightingPass(project, document, false) {

  @RequiresReadLock
  override fun doCollectInformation(progress: ProgressIndicator) {
    if (myLanguageService != null && needProcessHighlight()) {
      val serviceErrors = runBlockingCancellable {
        myLanguageService.highlightSuspending(myFile)
      } ?: return
      // The job is launched in the project service scope rather than inside the timed block, so
      // the timeout below does not cancel it and it can still be awaited afterwards.
      val inspectionsJob = myProject.service<JSLanguageServiceHighlightingPassCoroutineScope>().async {
        readAction {
          JSLanguageServiceAnnotationProvider.runIdeInspections(myFile, serviceErrors)
        }
      }
      try {
        val ideProblems = try {
          runBlockingCancellable {
            // The timeout is 250 milliseconds; its timeout exception is a CancellationException,
            // so it lands in the catch below.
            withTimeout(250) {
              inspectionsJob.await()
            }
          }
        }
        catch (e: CancellationException) {
          // This rethrows if the pass itself was cancelled, so only a plain timeout goes on to
          // show partial results.
          ProgressManager.checkCanceled()
          updateEditor(serviceErrors, emptyList())

          runBlockingCancellable {
            inspectionsJob.await()
          }
        }
        updateEditor(serviceErrors, ideProblems)
      }
      finally {
        // This is reached when the pass is cancelled or fails while the job is still running, and
        // it stops the orphaned inspections.
        if (!inspectionsJob.isCompleted) {
          inspectionsJob.cancel()
        }
      }
      return
    }

    // Without a usable service, both the problem view and the editor are given an empty list over
    // the whole file, which removes stale results.
    JSLanguageServiceAnnotationProvider.updateWolfTheProblemSolver(myFile, myServiceName, emptyList())
    BackgroundUpdateHighlightersUtil.setHighlightersToEditor(myProject, myFile, myDocument,
                                                             0,
                                                             myFile.textLength,
                                                             emptyList(),
                                                             id)
  }

  private fun updateEditor(
    serviceErrors: List<JSAnnotationError>,
    ideProblems: List<JSLanguageServiceAnnotationProvider.JSProblemDescriptor>,
  ) {
    // The non-null assertion holds because this is only called from the branch that checked the
    // service.
    val infos = JSLanguageServiceAnnotationProvider.convertToHighlightingInfos(myFile, serviceErrors, ideProblems, myLanguageService!!)
    JSLanguageServiceAnnotationProvider.updateWolfTheProblemSolver(myFile, myServiceName, infos)
    BackgroundUpdateHighlightersUtil.setHighlightersToEditor(myProject, myFile, myDocument, 0, myFile.textLength, infos, id)
  }

  /**
   * Highlighters are already pushed from the background in doCollectInformation, so there is
   * nothing left to apply.
   */
  override fun doApplyInformationToEditor() {}

  private fun needProcessHighlight(): Boolean {
    return myLanguageService != null &&
           myLanguageService.isAcceptable(myFile.virtualFile) &&
           myLanguageService.canHighlight(myFile)
  }

  /**
   * The platform injects the coroutine scope for this project-level service, and the class
   * delegates to it so that it can be used directly as a scope.
   */
  @Service(Service.Level.PROJECT)
  private class JSLanguageServiceHighlightingPassCoroutineScope(private val cs: CoroutineScope)
    : CoroutineScope by cs
}
