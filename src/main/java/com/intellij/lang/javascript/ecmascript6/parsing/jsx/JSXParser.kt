/*
 * Joins a dialect's options and a PSI builder into one parser. Its expression, statement, function
 * and type parsing each goes to a sub-parser that is built with this parser.
 */
package com.intellij.lang.javascript.ecmascript6.parsing.jsx

import com.intellij.lang.PsiBuilder
import com.intellij.lang.javascript.JSLanguageDialect
import com.intellij.lang.javascript.parsing.ExpressionParser
import com.intellij.lang.javascript.parsing.FunctionParser
import com.intellij.lang.javascript.parsing.JavaScriptParser
import com.intellij.lang.javascript.parsing.StatementParser
import com.intellij.lang.javascript.parsing.TypeParser

/**
 * The parser of ES6 and later with JSX; for a TypeScript dialect it reads TypeScript too.
 */
class JSXParser(language: JSLanguageDialect, builder: PsiBuilder) :
  JavaScriptParser<ExpressionParser, StatementParser, FunctionParser, TypeParser>(language.optionHolder, builder) {
  /**
   * Each sub-parser is given this parser, which holds the builder and the dialect's options.
   */
  override val expressionParser: ExpressionParser = ExpressionParser(this)
  override val statementParser: StatementParser = StatementParser(this)
  override val functionParser: FunctionParser = FunctionParser(this)
  override val typeParser: TypeParser = TypeParser(this)
}
