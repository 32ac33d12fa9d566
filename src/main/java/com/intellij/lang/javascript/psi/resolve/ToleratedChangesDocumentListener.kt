/*
 * Document listener that holds at most one tolerated insertion per project as project user data.
 * Its count stays at the record's stored PSI count while the record's file is valid. Each document
 * change either extends the record, starts a new one or clears it. The tracker service reaches it
 * through the extension point and calls reset on file system events.
 */
package com.intellij.lang.javascript.psi.resolve

import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.util.removeUserData
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.impl.PsiManagerEx
import com.intellij.psi.util.PsiModificationTracker
import com.intellij.testFramework.LightVirtualFile

class ToleratedChangesDocumentListener : DocumentListener {

  internal fun reset(project: Project) {
    project.removeUserData(toleratedChangesKey)
  }

  /**
   * Example: the PSI count is 40 when "<" is typed, so the record holds 40. While "<di" is typed,
   * callers still get 40; once the record is dropped they see the live count.
   */
  fun getModificationCount(project: Project): Long {
    val toleratedChanges = project.getUserData(toleratedChangesKey)
    if (toleratedChanges != null) {
      if (toleratedChanges.file.isValid)
        return toleratedChanges.beforePsiModCount
      // A record whose file is no longer valid is dropped, so later calls go straight to the live
      // count.
      project.removeUserData(toleratedChangesKey)
    }
    return PsiModificationTracker.getInstance(project).modificationCount
  }

  override fun documentChanged(event: DocumentEvent) {
    // Edits to documents with no file, no guessed project or no cached view provider leave any
    // existing record untouched.
    val file = FileDocumentManager.getInstance().getFile(event.document) ?: return
    val project = getProject(file) ?: return
    val viewProvider = PsiManagerEx.getInstanceEx(project).fileManager.findCachedViewProvider(file)
                       ?: return
    // Only the first PSI file of the view provider is considered.
    val psiFile = viewProvider.allFiles.firstOrNull()
    if (psiFile == null || psiFile.originalFile != psiFile) {
      return // only non-copied file
    }

    val currentInsertedString = project.getUserData(toleratedChangesKey)
    // An edit of another file than the record's is never merged into it.
    val updatedInsertedString =
      if (currentInsertedString == null)
        getInsertedString(project, psiFile, event)
      else if (currentInsertedString.file.virtualFile == file)
        appendInsertedString(currentInsertedString, event)
      else
        null

    if (updatedInsertedString != null && isToleratedChange(updatedInsertedString)) {
      project.putUserData(toleratedChangesKey, updatedInsertedString)
    }
    else {
      // The record is cleared before the retry, so a rejected accumulated change never survives.
      project.removeUserData(toleratedChangesKey)

      if (currentInsertedString != null) {
        // The accumulated change is not tolerated, but the current edit alone may be - try to capture it
        val freshInsertedString = getInsertedString(project, psiFile, event)
        // Example: with a record for "<div", typing "<" elsewhere in the same file fails to merge,
        // but "<" alone passes, so a new record starts with a fresh count. Typing ">" after it
        // fails both ways and leaves no record.
        if (freshInsertedString != null && isToleratedChange(freshInsertedString)) {
          project.putUserData(toleratedChangesKey, freshInsertedString)
        }
      }
      // else - nothing to capture when there were no tolerated changes
    }
  }

  private fun getProject(virtualFile: VirtualFile): Project? =
    if (virtualFile is LightVirtualFile)
      null
    else
      ProjectUtil.guessProjectForFile(virtualFile)
}
