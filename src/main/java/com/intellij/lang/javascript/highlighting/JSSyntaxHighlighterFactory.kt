/*
 * Picks the JavaScript highlighter for a file, configured with the options of the file's
 * JavaScript dialect.
 */
package com.intellij.lang.javascript.highlighting

import com.intellij.lang.javascript.DialectOptionHolder
import com.intellij.lang.javascript.JSLanguageDialect
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.fileTypes.SyntaxHighlighter
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** The highlighter of JavaScript and its dialects, by the file's language. */
class JSSyntaxHighlighterFactory : SyntaxHighlighterFactory() {
  /**
   * JS_WITH_JSX is used when the file is null, its type is not a language file type, or its
   * language is not a JSLanguageDialect; a plain text file, for example, gets the JSX options.
   */
  override fun getSyntaxHighlighter(project: Project?, virtualFile: VirtualFile?): SyntaxHighlighter =
    JSHighlighter(((virtualFile?.fileType as? LanguageFileType)?.language as? JSLanguageDialect)?.optionHolder ?: DialectOptionHolder.JS_WITH_JSX)
}
