package com.intellij.lang.javascript.parsing

import com.intellij.lang.PsiBuilder
import com.intellij.lang.ecmascript6.ES6StubElementTypes
import com.intellij.lang.javascript.DialectOptionHolder
import com.intellij.lang.javascript.JSKeywordSets
import com.intellij.lang.javascript.JSStubElementTypes
import com.intellij.lang.javascript.JSTokenTypes
import com.intellij.lang.javascript.JavaScriptParserBundle
import com.intellij.lang.typescript.TypeScriptStubElementTypes
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.TokenSet

/**
 * A recursive descent parser of JavaScript over a PsiBuilder, in four parts: statements, expressions,
 * functions and classes, and TypeScript types. The dialect decides what syntax is read: TypeScript
 * declarations and types, and JSX (which the lexer tokenizes).
 */
abstract class JavaScriptParser<E : ExpressionParser, S : StatementParser, F : FunctionParser, T : TypeParser>(
  @JvmField val dialect: DialectOptionHolder,
  @JvmField val builder: PsiBuilder,
) {
  abstract val expressionParser: E
  abstract val statementParser: S
  abstract val functionParser: F
  abstract val typeParser: T

  val isTypeScript: Boolean get() = dialect.isTypeScript

  /** Errors reported so far; a speculative parse that adds any is rolled back. */
  var errorCount: Int = 0

  fun parseJS(root: IElementType) {
    val file = builder.mark()
    // parseStatement consumes at least one token unless at the end, so this loop ends.
    while (!builder.eof()) statementParser.parseStatement()
    file.done(root)
  }
}

/** What every part of the parser shares: the builder, token tests and the dialect's node types. */
abstract class ParserPart(@JvmField val parser: JavaScriptParser<*, *, *, *>) {
  protected val b: PsiBuilder get() = parser.builder
  protected val ts: Boolean get() = parser.isTypeScript
  protected val expressions: ExpressionParser get() = parser.expressionParser
  protected val statements: StatementParser get() = parser.statementParser
  protected val functions: FunctionParser get() = parser.functionParser
  protected val types: TypeParser get() = parser.typeParser

  fun at(type: IElementType): Boolean = b.tokenType === type
  fun at(types: TokenSet): Boolean = types.contains(b.tokenType)
  /**
   * la(1) is the token after the current one; PsiBuilder's lookAhead skips whitespace and
   * comments.
   */
  fun la(steps: Int): IElementType? = b.lookAhead(steps)
  fun advance() = b.advanceLexer()

  fun consume(type: IElementType): Boolean {
    if (!at(type)) return false
    advance()
    return true
  }

  /**
   * On a miss nothing is consumed; the error stands at the current position and false is returned.
   */
  fun expect(type: IElementType, text: String): Boolean = consume(type) || false.also { error(message("expected.token", text)) }

  fun message(key: String, vararg params: Any): String = JavaScriptParserBundle.message("javascript.parser.message.$key", *params)

  fun error(message: String) {
    // Every error is counted so attempt can tell whether a speculative parse failed.
    parser.errorCount++
    b.error(message)
  }

  /** Reports an unexpected token and skips it, so that the parser always moves on. */
  fun errorAdvance(message: String) {
    parser.errorCount++
    val m = b.mark()
    // The marker spans the skipped token so the error covers it.
    advance()
    m.error(message)
  }

  fun isIdentifier(type: IElementType? = b.tokenType): Boolean =
    type === JSTokenTypes.IDENTIFIER || JSKeywordSets.SOFT_KEYWORDS.contains(type)

  /** Reads a name; a keyword that is a name here becomes an identifier. */
  fun identifier(): Boolean {
    if (!isIdentifier()) return false
    // Remapping makes a soft keyword read as a name appear as a plain identifier in the tree.
    b.remapCurrentToken(JSTokenTypes.IDENTIFIER)
    advance()
    return true
  }

  fun expectIdentifier(): Boolean = identifier() || false.also { error(message("expected.name")) }

  /** Reads a property name: any word, a string, a number or a private name. */
  fun propertyName(): Boolean {
    if (at(JSKeywordSets.IDENTIFIER_NAMES) || at(JSTokenTypes.PRIVATE_IDENTIFIER)) {
      // Private names keep their own token type.
      if (!at(JSTokenTypes.PRIVATE_IDENTIFIER)) b.remapCurrentToken(JSTokenTypes.IDENTIFIER)
      advance()
      return true
    }
    if (at(JSTokenTypes.STRING_LITERALS) || at(JSTokenTypes.NUMERIC_LITERAL)) {
      advance()
      return true
    }
    if (at(JSTokenTypes.LBRACKET)) {
      val m = b.mark()
      advance()
      expressions.parseAssignmentExpression()
      expect(JSTokenTypes.RBRACKET, "]")
      m.done(ES6StubElementTypes.COMPUTED_NAME)
      return true
    }
    return false
  }

  /**
   * Must accept exactly what propertyName reads, since callers test with it before reading.
   */
  fun isPropertyNameStart(type: IElementType? = b.tokenType): Boolean =
    JSKeywordSets.IDENTIFIER_NAMES.contains(type) || type === JSTokenTypes.PRIVATE_IDENTIFIER || JSTokenTypes.STRING_LITERALS.contains(type) ||
    type === JSTokenTypes.NUMERIC_LITERAL || type === JSTokenTypes.LBRACKET

  /** Whether a line break stands between the previous token and the current one. */
  fun newLineBefore(): Boolean {
    var step = -1
    while (true) {
      // rawLookup walks back over raw tokens, whitespace and comments included; null at the start
      // of the file means no break.
      val type = b.rawLookup(step) ?: return false
      if (type !== JSTokenTypes.WHITE_SPACE && !JSTokenTypes.COMMENTS.contains(type)) return false
      // A line break inside a comment counts too, as with a multi-line block comment between two
      // tokens.
      if (b.originalText.subSequence(b.rawTokenTypeStart(step), b.rawTokenTypeStart(step + 1)).contains('\n')) return true
      step--
    }
  }

  /** Whether a line break stands between the current token and the next one. */
  fun newLineAfter(): Boolean {
    // Advances so it can look back from the next token, then rolls back, leaving the position
    // unchanged.
    val m = b.mark()
    advance()
    return newLineBefore().also { m.rollbackTo() }
  }

  /** A semicolon, or its automatic insertion before '}', at the end, or after a line break. */
  fun semicolon() {
    // A missing semicolon is an error only when the next token is on the same line and is neither
    // '}' nor the end.
    if (!consume(JSTokenTypes.SEMICOLON) && !at(JSTokenTypes.RBRACE) && !b.eof() && !newLineBefore()) error(message("expected.token", ";"))
  }

  /** Parses speculatively: keeps what [parse] read when it returns true and reported no error, else rolls back. */
  fun attempt(parse: () -> Boolean): Boolean {
    val m = b.mark()
    val errors = parser.errorCount
    if (parse() && parser.errorCount == errors) {
      m.drop()
      return true
    }
    // Errors of a rolled-back parse are forgotten with it, so the count matches what is kept.
    parser.errorCount = errors
    m.rollbackTo()
    return false
  }

  protected val functionDeclarationType: IElementType
    get() = if (ts) JSStubElementTypes.TYPESCRIPT_FUNCTION else JSStubElementTypes.FUNCTION_DECLARATION
  protected val functionExpressionType: IElementType
    get() = if (ts) JSStubElementTypes.TYPESCRIPT_FUNCTION_EXPRESSION else JSStubElementTypes.FUNCTION_EXPRESSION
  protected val functionPropertyType: IElementType
    get() = if (ts) JSStubElementTypes.TYPESCRIPT_FUNCTION_PROPERTY else JSStubElementTypes.FUNCTION_PROPERTY
  protected val variableType: IElementType
    get() = if (ts) TypeScriptStubElementTypes.TYPESCRIPT_VARIABLE else JSStubElementTypes.VARIABLE
  protected val parameterListType: IElementType
    get() = if (ts) TypeScriptStubElementTypes.TYPESCRIPT_PARAMETER_LIST else JSStubElementTypes.PARAMETER_LIST
  protected val parameterType: IElementType
    get() = if (ts) TypeScriptStubElementTypes.TYPESCRIPT_PARAMETER else JSStubElementTypes.FORMAL_PARAMETER
  protected val fieldType: IElementType
    get() = if (ts) TypeScriptStubElementTypes.TYPESCRIPT_FIELD else ES6StubElementTypes.FIELD
  protected val classType: IElementType
    get() = if (ts) JSStubElementTypes.TYPESCRIPT_CLASS else ES6StubElementTypes.CLASS
  protected val classExpressionType: IElementType
    get() = if (ts) JSStubElementTypes.TYPESCRIPT_CLASS_EXPRESSION else ES6StubElementTypes.CLASS_EXPRESSION
  protected val newExpressionType: IElementType
    get() = if (ts) JSStubElementTypes.TYPESCRIPT_NEW_EXPRESSION else JSStubElementTypes.NEW_EXPRESSION
}
