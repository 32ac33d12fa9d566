package com.intellij.lang.javascript.service

import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile

/**
 * The files a service is to know as the IDE has them: the modification stamp of each, and the documents of those
 * open in editors and of those with unsaved changes.
 */
class JSLanguageServiceUpdateContext(
  val timestamps: Map<VirtualFile, Long>,
  val openContents: Map<VirtualFile, Document>,
  val unsavedContents: Map<VirtualFile, Document>,
)
