/*
 * Lets TypeScript reuse the JavaScript parser definition by overriding three hooks with the
 * dialect given to the constructor: a lexer built from that dialect's options, a file node type
 * made for it, and a JSX parser for it. The subclass below changes only the dialect, so the same
 * hooks also serve TypeScript with JSX.
 */
package com.intellij.lang.javascript.dialects

import com.intellij.lang.PsiBuilder
import com.intellij.lang.javascript.JSFlexAdapter
import com.intellij.lang.javascript.JSLanguageDialect
import com.intellij.lang.javascript.JavaScriptSupportLoader
import com.intellij.lang.javascript.JavascriptParserDefinition
import com.intellij.lang.javascript.ecmascript6.parsing.jsx.JSXParser
import com.intellij.lang.javascript.parsing.JavaScriptParser
import com.intellij.lang.javascript.types.JSFileElementType
import com.intellij.lexer.Lexer
import com.intellij.openapi.project.Project
import com.intellij.psi.tree.IFileElementType

/**
 * The parser definition of TypeScript: the JavaScript one, with TypeScript's lexer, parser and file type.
 */
open class TypeScriptParserDefinition(private val language: JSLanguageDialect = JavaScriptSupportLoader.TYPESCRIPT) : JavascriptParserDefinition() {
  /**
   * This is created once per definition, so getFileNodeType returns the same node type on every
   * call.
   */
  private val fileType = JSFileElementType.create(language)

  override fun createLexer(project: Project?): Lexer = JSFlexAdapter(language.optionHolder)

  override fun getFileNodeType(): IFileElementType = fileType

  override fun createJSParser(builder: PsiBuilder): JavaScriptParser<*, *, *, *> = JSXParser(language, builder)
}

/** The parser definition of TypeScript with JSX. */
class TypeScriptJSXParserDefinition : TypeScriptParserDefinition(JavaScriptSupportLoader.TYPESCRIPT_JSX)
