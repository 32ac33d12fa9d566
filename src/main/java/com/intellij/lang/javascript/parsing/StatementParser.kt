/*
 * Parses statements, declarations and ES6 or TypeScript imports and exports, starting from
 * parseStatement, which the file loop and each nested statement position call.
 * parseStatementOrDeclaration chooses a branch from the current token and a short lookahead;
 * declarations go through parseDeclaration, which reads decorators and modifiers into an attribute
 * list, then hands the caller's marker to FunctionParser, TypeParser or the variable reader to
 * finish. parseStatement guards progress: when a branch consumed nothing it skips one token, and
 * it uses parser.errorCount to report that token only if no error was reported already.
 */
package com.intellij.lang.javascript.parsing

import com.intellij.lang.PsiBuilder
import com.intellij.lang.ecmascript6.ES6ElementTypes
import com.intellij.lang.ecmascript6.ES6StubElementTypes
import com.intellij.lang.javascript.JSElementTypes
import com.intellij.lang.javascript.JSStubElementTypes
import com.intellij.lang.javascript.JSTokenTypes.*
import com.intellij.lang.typescript.TypeScriptElementTypes
import com.intellij.lang.typescript.TypeScriptStubElementTypes
import com.intellij.psi.tree.TokenSet

/**
 * Statements, declarations with their modifiers, and ES6 imports and exports.
 */
open class StatementParser(parser: JavaScriptParser<*, *, *, *>) : ParserPart(parser) {
  /**
   * Starts both variable declarations and the declaration part of a for head.
   */
  private val varKeywords = TokenSet.create(VAR_KEYWORD, CONST_KEYWORD, LET_KEYWORD)

  fun parseStatement() {
    val start = b.currentOffset
    // The error count taken before parsing tells whether the branch already reported a problem at
    // this spot, so the skipped token is not reported twice.
    val errors = parser.errorCount
    parseStatementOrDeclaration()
    if (b.currentOffset == start && !b.eof()) {
      // skips the token; it is reported as unexpected unless an error stands here already
      if (parser.errorCount > errors) advance() else errorAdvance(message("unexpected.token"))
    }
  }

  private fun parseStatementOrDeclaration() {
    when {
      at(LBRACE) -> parseBlock()
      at(SEMICOLON) -> b.mark().also { advance() }.done(JSElementTypes.EMPTY_STATEMENT)
      isDeclarationStart() -> parseDeclaration(b.mark())
      // `import(` and `import.` start expressions, so they fall through to the expression
      // statement branch.
      at(IMPORT_KEYWORD) && la(1) !== LPAR && la(1) !== DOT -> parseImport(b.mark())
      at(EXPORT_KEYWORD) -> parseExport()
      at(IF_KEYWORD) -> parseIf()
      at(FOR_KEYWORD) -> parseFor()
      at(WHILE_KEYWORD) -> keywordStatement(JSElementTypes.WHILE_STATEMENT) { parenthesized(); parseStatement() }
      at(WITH_KEYWORD) -> keywordStatement(JSElementTypes.WITH_STATEMENT) { parenthesized(); parseStatement() }
      // The do-while trailing ';' is optional and consumed without an error when present.
      at(DO_KEYWORD) -> keywordStatement(JSElementTypes.DOWHILE_STATEMENT) {
        parseStatement()
        expect(WHILE_KEYWORD, "while")
        parenthesized()
        consume(SEMICOLON)
      }
      at(RETURN_KEYWORD) -> keywordStatement(JSStubElementTypes.RETURN_STATEMENT) { optionalExpression() }
      at(THROW_KEYWORD) -> keywordStatement(JSElementTypes.THROW_STATEMENT) { optionalExpression() }
      at(BREAK_KEYWORD) -> keywordStatement(JSElementTypes.BREAK_STATEMENT) { label() }
      at(CONTINUE_KEYWORD) -> keywordStatement(JSElementTypes.CONTINUE_STATEMENT) { label() }
      at(DEBUGGER_KEYWORD) -> keywordStatement(JSElementTypes.DEBUGGER_STATEMENT) { semicolon() }
      at(TRY_KEYWORD) -> parseTry()
      at(SWITCH_KEYWORD) -> parseSwitch()
      // A label `name:`: identifier() turns a keyword-like name into an identifier, and advance()
      // skips the colon.
      isIdentifier() && la(1) === COLON -> {
        val m = b.mark()
        identifier()
        advance()
        parseStatement()
        m.done(JSElementTypes.LABELED_STATEMENT)
      }
      else -> {
        val m = b.mark()
        // When parseExpression returns null no expression statement is made; if no token was
        // consumed, parseStatement then skips one.
        if (expressions.parseExpression() == null) {
          m.drop()
          return
        }
        semicolon()
        m.done(JSElementTypes.EXPRESSION_STATEMENT)
      }
    }
  }

  /**
   * Skips the keyword, lets [rest] read the remainder, then closes the node with [type].
   */
  private fun keywordStatement(type: com.intellij.psi.tree.IElementType, rest: () -> Unit) {
    val m = b.mark()
    advance()
    rest()
    m.done(type)
  }

  /**
   * Each part is checked separately, so a missing '(' is reported and the expression is still
   * read.
   */
  private fun parenthesized() {
    expect(LPAR, "(")
    expressions.parseExpression()
    expect(RPAR, ")")
  }

  private fun optionalExpression() {
    // No expression is read when ';', '}', the end or a line break follows, so in `return` then a
    // line break then `x`, x is the next statement.
    if (!at(SEMICOLON) && !at(RBRACE) && !b.eof() && !newLineBefore()) expressions.parseExpression()
    semicolon()
  }

  private fun label() {
    // A label counts only on the same line as break or continue.
    if (!newLineBefore()) identifier()
    semicolon()
  }

  fun parseBlock() {
    val m = b.mark()
    // A missing '{' is reported, but statements are still read up to '}' or the end of input.
    expect(LBRACE, "{")
    while (!at(RBRACE) && !b.eof()) parseStatement()
    expect(RBRACE, "}")
    m.done(JSElementTypes.BLOCK_STATEMENT_EAGER)
  }

  private fun parseIf() {
    keywordStatement(JSElementTypes.IF_STATEMENT) {
      parenthesized()
      parseStatement()
      if (consume(ELSE_KEYWORD)) parseStatement()
    }
  }

  private fun parseFor() {
    val m = b.mark()
    advance()
    // Accepts `for await (...)`.
    consume(AWAIT_KEYWORD)
    expect(LPAR, "(")
    if (at(varKeywords)) {
      val v = b.mark()
      // inFor makes initializers stop before `in`, so `for (var x in o)` keeps `in` for the loop
      // head.
      parseVariables(inFor = true)
      v.done(JSStubElementTypes.VAR_STATEMENT)
    }
    else if (!at(SEMICOLON)) {
      // noIn stops the expression before `in`, so `for (x in o)` splits into target and object.
      expressions.parseExpression(noIn = true)
    }
    // `in` and `of` both give the for-in node; otherwise the three parts of `for (;;)` are each
    // optional.
    val forIn = at(IN_KEYWORD) || at(OF_KEYWORD)
    if (forIn) {
      advance()
      expressions.parseExpression()
    }
    else {
      expect(SEMICOLON, ";")
      if (!at(SEMICOLON)) expressions.parseExpression()
      expect(SEMICOLON, ";")
      if (!at(RPAR)) expressions.parseExpression()
    }
    expect(RPAR, ")")
    parseStatement()
    m.done(if (forIn) JSElementTypes.FOR_IN_STATEMENT else JSElementTypes.FOR_STATEMENT)
  }

  private fun parseTry() {
    keywordStatement(JSElementTypes.TRY_STATEMENT) {
      parseBlock()
      if (at(CATCH_KEYWORD)) {
        val c = b.mark()
        advance()
        // The catch parameter is optional, as in `catch {}`, and goes through parseParameter, so a
        // pattern is accepted too.
        if (consume(LPAR)) {
          functions.parseParameter()
          expect(RPAR, ")")
        }
        parseBlock()
        c.done(JSElementTypes.CATCH_BLOCK)
      }
      if (consume(FINALLY_KEYWORD)) parseBlock()
    }
  }

  private fun parseSwitch() {
    keywordStatement(JSElementTypes.SWITCH_STATEMENT) {
      parenthesized()
      expect(LBRACE, "{")
      // Only case and default clauses are read; any other token before '}' ends the loop and
      // expect reports the missing '}'.
      while (at(CASE_KEYWORD) || at(DEFAULT_KEYWORD)) {
        val c = b.mark()
        // `default` has no expression and is just skipped.
        if (consume(CASE_KEYWORD)) expressions.parseExpression() else advance()
        expect(COLON, ":")
        while (!at(CASE_KEYWORD) && !at(DEFAULT_KEYWORD) && !at(RBRACE) && !b.eof()) parseStatement()
        c.done(JSElementTypes.CASE_CLAUSE)
      }
      expect(RBRACE, "}")
    }
  }

  /** Whether a declaration starts here: a function, class or variable, or a TypeScript declaration, maybe with modifiers. */
  private fun isDeclarationStart(): Boolean {
    val next = la(1)
    return when (b.tokenType) {
      FUNCTION_KEYWORD, CLASS_KEYWORD, VAR_KEYWORD, CONST_KEYWORD, AT -> true
      // `let` is a declaration only before a name, '[' or '{'; otherwise later branches read it,
      // for example as an expression.
      LET_KEYWORD -> isIdentifier(next) || next === LBRACKET || next === LBRACE
      ASYNC_KEYWORD -> next === FUNCTION_KEYWORD
      ABSTRACT_KEYWORD -> next === CLASS_KEYWORD
      INTERFACE_KEYWORD, TYPE_KEYWORD -> ts && isIdentifier(next)
      ENUM_KEYWORD -> true
      // A namespace or module declaration needs a name or a quoted module name after the keyword.
      NAMESPACE_KEYWORD, MODULE_KEYWORD -> ts && (isIdentifier(next) || next === STRING_LITERAL || next === SINGLE_QUOTE_STRING_LITERAL)
      DECLARE_KEYWORD -> ts && (isIdentifier(next) || next === VAR_KEYWORD || next === FUNCTION_KEYWORD || next === CLASS_KEYWORD ||
                                next === CONST_KEYWORD || next === ENUM_KEYWORD)
      else -> ts && b.tokenText == "global" && la(1) === LBRACE
    }
  }

  /** A declaration, started by [m], after its modifiers and decorators, which an attribute list holds. */
  fun parseDeclaration(m: PsiBuilder.Marker) {
    val attributes = b.mark()
    var modifiers = 0
    while (true) {
      when {
        at(AT) -> functions.parseDecorator()
        at(EXPORT_KEYWORD) || at(DECLARE_KEYWORD) || at(ABSTRACT_KEYWORD) -> advance()
        // `default` counts as a modifier only after another one, as in `export default class`.
        at(DEFAULT_KEYWORD) && modifiers > 0 -> advance()
        // `async` is a modifier only directly before `function`.
        at(ASYNC_KEYWORD) && la(1) === FUNCTION_KEYWORD -> advance()
        else -> break
      }
      modifiers++
    }
    if (modifiers > 0) attributes.done(JSStubElementTypes.ATTRIBUTE_LIST) else attributes.drop()
    when {
      at(FUNCTION_KEYWORD) -> functions.parseFunctionRest(m, functionDeclarationType)
      at(CLASS_KEYWORD) -> functions.parseClassRest(m, classType)
      // `const enum` is checked before the variable branch, which would otherwise take `const`.
      at(CONST_KEYWORD) && la(1) === ENUM_KEYWORD -> types.parseEnum(m)
      at(varKeywords) -> {
        parseVariables(inFor = false)
        semicolon()
        m.done(JSStubElementTypes.VAR_STATEMENT)
      }
      at(INTERFACE_KEYWORD) -> types.parseInterface(m)
      at(TYPE_KEYWORD) -> types.parseTypeAlias(m)
      at(ENUM_KEYWORD) -> types.parseEnum(m)
      at(NAMESPACE_KEYWORD) || at(MODULE_KEYWORD) || b.tokenText == "global" -> types.parseModule(m)
      // Reached after modifiers, as in `export import A = B.C`.
      at(IMPORT_KEYWORD) -> parseImport(m)
      else -> {
        // The error is reported, but m is still closed as a variable statement so the caller's
        // marker is finished.
        error(message("expected.declaration"))
        m.done(JSStubElementTypes.VAR_STATEMENT)
      }
    }
  }

  /** The declarators of a var, let or const statement. */
  private fun parseVariables(inFor: Boolean) {
    // Skips var, let or const.
    advance()
    do {
      val v = b.mark()
      if (at(LBRACE) || at(LBRACKET)) {
        functions.parseBindingPattern()
        types.parseTypeAnnotation()
        if (consume(EQ)) expressions.parseAssignmentExpression(noIn = inFor)
        v.done(JSStubElementTypes.DESTRUCTURING_ELEMENT)
        // continue jumps to the comma check, so declarators after a pattern are still read.
        continue
      }
      // A missing name is reported, yet the declarator node is still made for its type and
      // initializer.
      expectIdentifier()
      if (ts) consume(EXCL)
      types.parseTypeAnnotation()
      if (consume(EQ)) expressions.parseAssignmentExpression(noIn = inFor)
      v.done(variableType)
    }
    while (consume(COMMA))
  }

  /** import declarations, and TypeScript's import x = require("m"). */
  private fun parseImport(m: PsiBuilder.Marker) {
    advance()
    // TypeScript `import x = ...` or `import type x = ...`: a name followed by '=', or `type`, a
    // name and '='.
    if (ts && isIdentifier() && (la(1) === EQ || b.tokenText == "type" && la(2) === EQ)) {
      if (b.tokenText == "type") advance()
      identifier()
      // Skips the '='.
      advance()
      // `require("m")` becomes an external module reference; anything else is read as a qualified
      // name such as `A.B.C`.
      if (b.tokenText == "require" && la(1) === LPAR) {
        val r = b.mark()
        identifier()
        advance()
        expect(STRING_LITERALS)
        expect(RPAR, ")")
        r.done(TypeScriptElementTypes.EXTERNAL_MODULE_REFERENCE)
      }
      else {
        expressions.parseQualifiedReference()
      }
      semicolon()
      m.done(TypeScriptElementTypes.IMPORT_STATEMENT)
      return
    }
    // The `type` prefix is skipped only before '{', '*' or a suitable name, so in `import type
    // from "m"` and `import type, {a} from "m"` the word stays the default binding.
    if (ts && at(TYPE_KEYWORD) && (la(1) === LBRACE || la(1) === MULT || isIdentifier(la(1)) && la(2) !== COMMA && la(1) !== FROM_KEYWORD)) advance()
    var clause = false
    // `from` directly before a string is the clause keyword, not a binding.
    if (isIdentifier() && !(at(FROM_KEYWORD) && (la(1) === STRING_LITERAL || la(1) === SINGLE_QUOTE_STRING_LITERAL))) {
      val binding = b.mark()
      identifier()
      binding.done(ES6StubElementTypes.IMPORTED_BINDING)
      clause = true
      // A comma may follow the default binding before a namespace or named imports.
      consume(COMMA)
    }
    if (at(MULT)) {
      val binding = b.mark()
      advance()
      expect(AS_KEYWORD, "as")
      expectIdentifier()
      binding.done(ES6StubElementTypes.IMPORTED_BINDING)
      clause = true
    }
    else if (at(LBRACE)) {
      val named = b.mark()
      specifiers(ES6StubElementTypes.IMPORT_SPECIFIER)
      named.done(ES6StubElementTypes.NAMED_IMPORTS)
      clause = true
    }
    // `from` is required only after a clause; `import "m"` goes straight to the module string.
    if (clause) expect(FROM_KEYWORD, "from")
    fromClause()
    semicolon()
    m.done(ES6StubElementTypes.IMPORT_DECLARATION)
  }

  private fun expect(strings: TokenSet) {
    if (at(strings)) advance() else error(message("expected.token", "string"))
  }

  private fun fromClause() {
    val f = b.mark()
    expect(STRING_LITERALS)
    f.done(ES6StubElementTypes.FROM_CLAUSE)
    // Import attributes: `with` followed by an expression, or `assert {` on the same line.
    if (at(WITH_KEYWORD) || isIdentifier() && b.tokenText == "assert" && la(1) === LBRACE && !newLineBefore()) {
      val w = b.mark()
      advance()
      expressions.parseExpression()
      w.done(ES6ElementTypes.WITH_CLAUSE)
    }
  }

  /** { a, b as c, type d, "e" as f } */
  private fun specifiers(type: com.intellij.psi.tree.IElementType) {
    advance()
    while (!at(RBRACE) && !b.eof()) {
      val s = b.mark()
      // A leading `type` is skipped unless it is the name itself, that is, when followed by ',',
      // '}' or `as`.
      if (ts && at(TYPE_KEYWORD) && la(1) !== COMMA && la(1) !== RBRACE && la(1) !== AS_KEYWORD) advance()
      // propertyName also accepts strings, so `"e" as f` is read.
      if (!propertyName()) {
        s.drop()
        error(message("expected.name"))
        break
      }
      if (consume(AS_KEYWORD)) propertyName()
      s.done(type)
      // A missing comma ends the list, and expect then reports the missing '}'.
      if (!at(RBRACE) && !consume(COMMA)) break
    }
    expect(RBRACE, "}")
  }

  private fun parseExport() {
    val m = b.mark()
    val next = la(1)
    when {
      // Named or star exports: `export {a}`, `export * as x from "m"`, and TypeScript `export type
      // {a}` or `export type *`.
      next === LBRACE || next === MULT || ts && next === TYPE_KEYWORD && (la(2) === LBRACE || la(2) === MULT) -> {
        advance()
        if (ts && at(TYPE_KEYWORD)) advance()
        if (at(MULT)) {
          advance()
          if (consume(AS_KEYWORD)) propertyName()
        }
        else {
          specifiers(ES6StubElementTypes.EXPORT_SPECIFIER)
        }
        // `from` is optional; without it the specifiers name local bindings.
        if (consume(FROM_KEYWORD)) fromClause()
        semicolon()
        m.done(ES6StubElementTypes.EXPORT_DECLARATION)
      }
      // TypeScript `export = expr`; both tokens are skipped before the expression.
      next === EQ -> {
        advance()
        advance()
        expressions.parseAssignmentExpression()
        semicolon()
        m.done(TypeScriptStubElementTypes.EXPORT_ASSIGNMENT)
      }
      // TypeScript `export as namespace X`.
      next === AS_KEYWORD -> {
        advance()
        advance()
        expect(NAMESPACE_KEYWORD, "namespace")
        expectIdentifier()
        semicolon()
        m.done(ES6StubElementTypes.EXPORT_DECLARATION)
      }
      // `export default` followed by an expression rather than a declaration becomes a default
      // assignment.
      next === DEFAULT_KEYWORD && !isDefaultDeclaration(la(2), la(3)) -> {
        advance()
        advance()
        expressions.parseAssignmentExpression()
        semicolon()
        m.done(ES6StubElementTypes.EXPORT_DEFAULT_ASSIGNMENT)
      }
      else -> parseDeclaration(m)
    }
  }

  /**
   * Looks at the second and third tokens after `export`, that is, the two after `default`.
   */
  private fun isDefaultDeclaration(first: com.intellij.psi.tree.IElementType?, second: com.intellij.psi.tree.IElementType?): Boolean =
    first === FUNCTION_KEYWORD || first === CLASS_KEYWORD || first === AT || first === ASYNC_KEYWORD && second === FUNCTION_KEYWORD ||
    first === ABSTRACT_KEYWORD && second === CLASS_KEYWORD || ts && first === INTERFACE_KEYWORD

}
