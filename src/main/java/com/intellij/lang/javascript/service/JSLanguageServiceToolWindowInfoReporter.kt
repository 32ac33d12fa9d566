/*
 * Reports a language service's status to a tool window manager, posting each update to the UI
 * thread with invokeLater. startingError logs one built error, setProcess forwards progress text,
 * and logCurrentErrors sorts errors by file path, then moves the errors of the file in the
 * selected editor to the front before handing them over. The active flag is forwarded only for
 * starting errors; current errors are always logged with false.
 */
package com.intellij.lang.javascript.service

import com.intellij.lang.javascript.integration.JSAnnotationError
import com.intellij.lang.javascript.service.ui.JSLanguageServiceToolWindowManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.containers.ContainerUtil
import java.util.Comparator

class JSLanguageServiceToolWindowInfoReporter(
  private val myProject: Project,
  override val presentableServiceName: String,
  private val myManager: JSLanguageServiceToolWindowManager,
  private val myActive: Boolean) : JSAsyncLanguageServiceBase.JSLanguageServiceInfoReporter {

  override fun startingError(errorText: String) {
    ApplicationManager.getApplication().invokeLater {
      // The check runs inside the UI callback, so an error reported before the project is
      // initialized is dropped; unlike the other two methods, this callback has no disposal
      // condition.
      if (myProject.isInitialized) {
        myManager.logCurrentErrors(JSLanguageServiceAnnotationResult.buildError(errorText), myActive)
      }
    }
  }

  override fun setProcess(text: @NlsSafe String?) {
    ApplicationManager.getApplication().invokeLater({ myManager.setProgressText(text) }, myProject.disposed)
  }

  override fun logCurrentErrors(virtualFile: VirtualFile?, results: List<JSAnnotationError>) {
    // The path sort happens on the calling thread before scheduling; the editor-based reordering
    // is applied to this same list later on the UI thread.
    val subSorted = results.sortedBy { it.absoluteFilePath }
    ApplicationManager.getApplication().invokeLater({
                                                      val editor = FileEditorManager.getInstance(myProject).getSelectedTextEditor()
                                                      if (editor is EditorEx) {
                                                        val editorFile = editor.getVirtualFile()
                                                        // A null virtualFile logs the errors whatever file
                                                        // is open; otherwise they are logged only when that
                                                        // file is the one in the selected editor. Nothing is
                                                        // logged when no EditorEx is selected.
                                                        if (virtualFile == null || virtualFile == editorFile) {
                                                          if (editorFile != null) {
                                                            val editorFilePath = JSLanguageServiceUtil.normalizeNameAndPath(editorFile)
                                                            // errors of the file shown in the editor go first
                                                            ContainerUtil.sort(subSorted, Comparator.comparing<JSAnnotationError, Int>(
                                                              { el -> this.editorPathRank(editorFilePath, el) }))
                                                          }
                                                          myManager.logCurrentErrors(subSorted, false)
                                                        }
                                                      }
                                                    }, myProject.disposed)
  }

  /**
   * Ranks -1 for errors in the editor's file and 0 for the rest, so an ascending sort puts them
   * first. With the editor on /b.js, errors from /a.js and /b.js are reordered so /b.js comes
   * ahead.
   */
  private fun editorPathRank(editorFilePath: String, el: JSAnnotationError): Int {
    return if (el.absoluteFilePath == editorFilePath) -1 else 0
  }
}
