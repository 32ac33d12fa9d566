/*
 * Maps offsets in an open document to offsets in the same text rewritten with the file's original
 * line separators, and back. Both public methods get a cached LineOffsets from getLineOffsets.
 * That method rebuilds the entry through loadLineOffsets whenever the document's modification
 * stamp has moved on. The cache is a concurrent weak map keyed by document, so an entry does not
 * keep its document alive. When no offsets can be built, or both line tables match, every offset
 * is returned as given.
 */
package com.intellij.lang.javascript.service

import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.impl.FileOffsetsManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.util.containers.CollectionFactory
import com.intellij.util.text.CharArrayUtil
import java.nio.CharBuffer

/**
 * Converts offsets between line ending compatible with {code file} and from IDB.
 */
@Service(Service.Level.PROJECT)
internal class DocumentOffsetsManager(private val project: Project) {

  private val myOffsets = CollectionFactory.createConcurrentWeakMap<Document, FileOffsetsManager.LineOffsets>()

  /**
   * Translates from the original line table to the converted one. If there are no offsets, or both
   * tables are equal, it returns originalOffset unchanged.
   */
  fun getConvertedOffset(document: Document, originalOffset: Int) =
    getLineOffsets(document)?.takeIf { !it.myLineOffsetsAreTheSame }?.let {
      FileOffsetsManager.getCorrespondingOffset(
        it.myOriginalLineOffsets,
        it.myConvertedLineOffsets,
        originalOffset)
    } ?: originalOffset

  fun getOriginalOffset(document: Document, convertedOffset: Int) =
    getLineOffsets(document)?.takeIf { !it.myLineOffsetsAreTheSame }?.let {
      FileOffsetsManager.getCorrespondingOffset(
        it.myConvertedLineOffsets,
        it.myOriginalLineOffsets,
        convertedOffset)
    } ?: convertedOffset

  /**
   * A cached entry is used only while its stamp equals the document's current stamp. Otherwise new
   * offsets are loaded and stored with compute, which keeps a current entry another thread stored
   * first. If neither entry matches, for example because the document changed while loading,
   * compute returns null. That removes the entry, and callers fall back to the unchanged offset.
   */
  private fun getLineOffsets(document: Document): FileOffsetsManager.LineOffsets? =
    myOffsets[document]?.takeIf { it.myFileModificationStamp == document.modificationStamp }
    ?: loadLineOffsets(document)?.let { calculated ->
      myOffsets.compute(document) { doc, old ->
        old?.takeIf { it.myFileModificationStamp == doc.modificationStamp }
        ?: calculated.takeIf { it.myFileModificationStamp == doc.modificationStamp }
      }
    }

  /**
   * Returns null when the document has no PSI file or that file has no virtual file. Text and
   * stamp are read in one read action, so the stamp describes exactly the text being converted.
   */
  private fun loadLineOffsets(document: Document): FileOffsetsManager.LineOffsets? {
    val psiFile = PsiDocumentManager.getInstance(project).getPsiFile(document) ?: return null
    val virtualFile = psiFile.virtualFile ?: return null
    val (content, modificationStamp) = ReadAction.compute<Pair<CharSequence, Long>, RuntimeException> {
      document.charsSequence to document.modificationStamp
    }
    val convertedContent = JSLanguageServiceUtil.convertLineSeparatorsToFileOriginal(project, content, virtualFile)
    return FileOffsetsManager.loadLineOffsets(createWritableCharBuffer(convertedContent), modificationStamp);
  }

  /**
   * Copies the characters into a new array, because CharBuffer.wrap on a CharSequence yields a
   * read-only buffer, while wrapping an array gives a writable one.
   */
  private fun createWritableCharBuffer(charSequence: CharSequence): CharBuffer {
    val arr = CharArray(charSequence.length).also { CharArrayUtil.getChars(charSequence, it, 0) }
    return CharBuffer.wrap(arr)
  }

}
