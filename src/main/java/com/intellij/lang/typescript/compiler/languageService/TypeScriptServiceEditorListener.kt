package com.intellij.lang.typescript.compiler.languageService

import com.intellij.lang.javascript.service.ide.JSLanguageServiceEditorListenerBase
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CoroutineScope

/**
 * Tells the language services when a file is opened in an editor and when its last editor is closed.
 */
class TypeScriptServiceEditorListener(project: Project, cs: CoroutineScope) : JSLanguageServiceEditorListenerBase(project, cs),
                                                                              FileEditorManagerListener {
  /**
   * The base class does the work, so every language service built on it shares the same handling.
   */
  override fun fileOpened(source: FileEditorManager, file: VirtualFile) {
    fileOpenedImpl(file)
  }

  override fun fileClosed(source: FileEditorManager, file: VirtualFile) {
    fileClosedImpl(file)
  }
}
