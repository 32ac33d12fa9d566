/*
 * Offers the service's code fixes for one reported error. Reading fixes sends a getCodeFixes
 * request for the error's range and code through the file's command cache, and it does so again on
 * every read. Each returned action is wrapped in an intention that, when invoked, applies the
 * action's text changes to the documents of the files it names.
 */
package com.intellij.lang.typescript.compiler.languageService.codeFixes

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.lang.javascript.service.JSLanguageServiceFileCommandCache
import com.intellij.lang.javascript.service.JSLanguageServiceQueue
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject
import com.intellij.lang.javascript.service.protocol.LocalFilePath
import com.intellij.lang.typescript.compiler.TypeScriptCompilerConfigUtil
import com.intellij.lang.typescript.compiler.languageService.TypeScriptLanguageServiceAnnotationResult
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptCommandWithArguments
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptResponseCommon
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

/**
 * The fixes the service has for an error, each applying the text changes the service gives.
 */
class TypeScriptLanguageServiceFixSet(
  private val project: Project,
  private val cache: JSLanguageServiceFileCommandCache,
  private val file: VirtualFile,
  private val result: TypeScriptLanguageServiceAnnotationResult,
  @Suppress("unused") private val element: PsiElement?,
) {
  val fixes: List<IntentionAction>
    get() {
      val args = CodeFixRequestArgs(LocalFilePath.create(TypeScriptCompilerConfigUtil.normalizeNameAndPath(file)),
                                    result.line + 1, result.column + 1, result.endLine + 1, result.endColumn + 1, arrayOf(result.errorCode))
      val command = TypeScriptCommandWithArguments("getCodeFixes", true, args)
      // Waits up to FIXES_TIMEOUT_MS; an answer without a body, or no result from the cache, gives
      // an empty list.
      return cache.getOrCompute(file, command, FIXES_TIMEOUT_MS) { _, answer ->
        JSLanguageServiceQueue.SharedGson.GSON.fromJson(answer.element.get("body"), Array<CodeFixAction>::class.java)
          ?.map { TypeScriptServiceCodeFix(it) }
      } ?: emptyList()
    }

  private data class CodeFixRequestArgs(val file: LocalFilePath?, val startLine: Int, val startOffset: Int,
                                        val endLine: Int, val endOffset: Int, val errorCodes: Array<Int>) : JSLanguageServiceObject {
    /**
     * Compares the error codes by content, so two requests for the same range and codes are equal
     * though their arrays differ.
     */
    override fun equals(other: Any?): Boolean =
      other is CodeFixRequestArgs && file == other.file && startLine == other.startLine && startOffset == other.startOffset &&
      endLine == other.endLine && endOffset == other.endOffset && errorCodes.contentEquals(other.errorCodes)

    /**
     * Hashes the array by content too and leaves the end fields out, so equal arguments still hash
     * alike.
     */
    override fun hashCode(): Int = ((file.hashCode() * 31 + startLine) * 31 + startOffset) * 31 + errorCodes.contentHashCode()
  }

  private class CodeFixAction(val description: String, val changes: Array<FileCodeEdits>?)

  private class FileCodeEdits(val fileName: String, val textChanges: Array<TextChange>)

  private class TextChange(val start: TypeScriptResponseCommon.Location, val end: TypeScriptResponseCommon.Location, val newText: String)

  private class TypeScriptServiceCodeFix(private val action: CodeFixAction) : IntentionAction {
    override fun getText(): String = action.description

    override fun getFamilyName(): String = "TypeScript service fix"

    override fun invoke(project: Project, editor: Editor?, file: PsiFile) {
      val manager = FileDocumentManager.getInstance()
      for (edits in action.changes.orEmpty()) {
        // Changes for a file with no local file or no document are skipped, and the other files
        // are still edited.
        val document = LocalFileSystem.getInstance().findFileByPath(edits.fileName)?.let { manager.getDocument(it) } ?: continue
        // from the end, so the earlier positions stay valid
        for (change in edits.textChanges.sortedByDescending { offset(document, it.start) }) {
          // Both ends are read from the document as it is before this change.
          document.replaceString(offset(document, change.start), offset(document, change.end), change.newText)
        }
      }
    }

    private fun offset(document: Document, location: TypeScriptResponseCommon.Location): Int =
      if (location.line > document.lineCount) document.textLength
      else document.getLineStartOffset(location.line - 1) + location.offset - 1
  }

  companion object {
    private const val FIXES_TIMEOUT_MS = 500
  }
}
