package com.intellij.lang.javascript.service

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Pair
import com.intellij.openapi.vfs.VirtualFile
import java.util.function.Predicate

object JSHighlightingInfoBuilder {
  /**
   * The files open in editors, the files with unsaved changes and the context file, those the condition takes, with
   * their documents.
   */
  @JvmStatic
  fun createUpdateContext(project: Project, condition: Predicate<VirtualFile>, contextFile: VirtualFile?): JSLanguageServiceUpdateContext {
    val manager = FileDocumentManager.getInstance()
    val open = getFilteredOpenedFiles(project) { condition.test(it) }.toMutableMap()
    // The context file is added even when it is not open in an editor, if the condition takes it
    // and it has a document.
    if (contextFile != null && condition.test(contextFile)) manager.getDocument(contextFile)?.let { open[contextFile] = it }
    // Unsaved documents that have no file are dropped.
    val unsaved = manager.unsavedDocuments.mapNotNull { document -> manager.getFile(document)?.takeIf { condition.test(it) }?.to(document) }.toMap()
    // The stamps are read now, when the context is built; on a file in both maps the unsaved entry
    // is the one kept.
    val timestamps = (open + unsaved).mapValues { it.value.modificationStamp }
    return JSLanguageServiceUpdateContext(timestamps, open, unsaved)
  }

  /** The files open in the project's editors that the filter takes, with their documents. */
  @JvmStatic
  fun getFilteredOpenedFiles(project: Project, filter: (VirtualFile) -> Boolean): Map<VirtualFile, Document> {
    val manager = FileDocumentManager.getInstance()
    // Invalid files are dropped before the filter sees them, and files with no document after it.
    return FileEditorManager.getInstance(project).openFiles.filter { it.isValid && filter(it) }
      .mapNotNull { file -> manager.getDocument(file)?.let { file to it } }.toMap()
  }

  /**
   * The content root and the source root of the file; the project folder is the one content root, with no source
   * roots of its own.
   */
  @JvmStatic
  fun getModuleInfo(project: Project, file: VirtualFile): Pair<String?, String?> = Pair(project.basePath, null)
}
