/*
 * Parses function signatures and bodies, parameter lists, destructuring patterns, decorators and
 * classes on the shared builder, and gives each finished node the dialect's node type. Callers
 * open the outer marker and leave the `function` or `class` keyword current; parseFunctionRest and
 * parseClassRest skip that keyword and close the marker. Parameter lists, catch clauses and
 * variable declarators reuse parseParameter and parseBindingPattern, which recurse through
 * bindingTarget for nested patterns. Loops stop when a step read nothing, by comparing
 * b.currentOffset before and after it, so a token that no rule can start never stalls the parser.
 */
package com.intellij.lang.javascript.parsing

import com.intellij.lang.PsiBuilder
import com.intellij.lang.ecmascript6.ES6StubElementTypes
import com.intellij.lang.javascript.JSStubElementTypes
import com.intellij.lang.javascript.JSTokenTypes.*
import com.intellij.lang.typescript.TypeScriptElementTypes
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.TokenSet

/**
 * Functions, parameters, binding patterns, decorators and classes.
 */
open class FunctionParser(parser: JavaScriptParser<*, *, *, *>) : ParserPart(parser) {
  /** Modifiers of class members and of TypeScript parameter properties. */
  private val memberModifiers = TokenSet.create(STATIC_KEYWORD, PUBLIC_KEYWORD, PRIVATE_KEYWORD, PROTECTED_KEYWORD, READONLY_KEYWORD,
                                                ABSTRACT_KEYWORD, OVERRIDE_KEYWORD, DECLARE_KEYWORD, ACCESSOR_KEYWORD, ASYNC_KEYWORD)

  /** function [*] [name] [type parameters] (parameters) [: type] body, after what [m] started. */
  fun parseFunctionRest(m: PsiBuilder.Marker, type: IElementType): PsiBuilder.Marker {
    // Skips the `function` keyword the caller left current; a following '*' marks a generator and
    // is consumed without a node of its own.
    advance()
    consume(MULT)
    // A missing name is not reported for a function expression, nor when '(' follows at once, as
    // in `function (a) {}`.
    if (isIdentifier()) identifier() else if (type !== functionExpressionType && !at(LPAR)) error(message("expected.name"))
    parseFunctionSignatureAndBody()
    m.done(type)
    return m
  }

  /** [type parameters] (parameters) [: type], then a body; in TypeScript a function may have none. */
  fun parseFunctionSignatureAndBody() {
    if (at(LT)) types.parseTypeParameters()
    if (at(LPAR)) parseParameterList() else error(message("expected.token", "("))
    types.parseReturnType()
    // A TypeScript signature with no body ends with semicolon(), which also accepts '}', the end
    // of input or a line break.
    if (at(LBRACE)) statements.parseBlock() else if (ts) semicolon() else error(message("expected.token", "{"))
  }

  /** (parameter, ...): true when it was read whole. A list that breaks off ends where it broke. */
  fun parseParameterList(): Boolean {
    // The list marker opens before '(' so the node spans both parentheses; callers must be at
    // LPAR, which advance() then skips.
    val list = b.mark()
    advance()
    while (!at(RPAR) && !b.eof()) {
      // A parameter that starts with no name or pattern ends the list; a missing comma also ends
      // it, and expect(RPAR) then reports the missing ')'. A trailing comma, as in `(a, )`, is
      // accepted because the loop checks for ')' first.
      if (!parseParameter()) {
        error(message("expected.name"))
        break
      }
      if (!at(RPAR) && !consume(COMMA)) break
    }
    val complete = expect(RPAR, ")")
    list.done(parameterListType)
    return complete
  }

  /** [decorators and modifiers] [...] name-or-pattern [?] [: type] [= default]. */
  fun parseParameter(): Boolean {
    val m = b.mark()
    // An attribute list opens only on '@' or, in TypeScript, a modifier followed by a name, '{',
    // '[' or '@', so in `(readonly: T)` the word is not taken as a modifier.
    if (at(AT) || ts && at(memberModifiers) && (isIdentifier(la(1)) || la(1) === LBRACE || la(1) === LBRACKET || la(1) === AT)) {
      val attributes = b.mark()
      // Words are taken as modifiers while the next token is not ',', ')', ':' or '='; in `private
      // readonly x` both words are modifiers and x is left as the name.
      while (at(AT) || at(memberModifiers) && la(1) !== COMMA && la(1) !== RPAR && la(1) !== COLON && la(1) !== EQ) {
        if (at(AT)) parseDecorator() else advance()
      }
      attributes.done(JSStubElementTypes.ATTRIBUTE_LIST)
    }
    // A rest `...` has no node of its own and stays inside the parameter node.
    consume(DOT_DOT_DOT)
    val pattern = at(LBRACE) || at(LBRACKET)
    when {
      pattern -> parseBindingPattern()
      at(THIS_KEYWORD) && ts -> advance()
      // Anything read so far stays in the tree; returning false lets parseParameterList report the
      // missing name and end the list.
      !identifier() -> {
        m.drop()
        return false
      }
    }
    if (ts) consume(QUEST)
    types.parseTypeAnnotation()
    if (consume(EQ)) expressions.parseAssignmentExpression()
    // A '{' or '[' start gives a destructuring parameter node; anything else gives the dialect's
    // plain parameter type.
    m.done(if (pattern) JSStubElementTypes.DESTRUCTURING_PARAMETER else parameterType)
    return true
  }

  /** An object or array pattern, as a declaration destructures its value. */
  fun parseBindingPattern() {
    val m = b.mark()
    val array = at(LBRACKET)
    advance()
    val end = if (array) RBRACKET else RBRACE
    while (!at(end) && !b.eof()) {
      // In an array pattern a bare comma is a hole, as in `[, b]`, and is skipped without an
      // element.
      if (array && consume(COMMA)) continue
      val start = b.currentOffset
      if (array) parseArrayPatternElement() else parseObjectPatternProperty()
      // Stops when the element read nothing or when neither the end nor a comma follows; for `{a
      // b}` the loop breaks at b and expect reports the missing '}'.
      if (b.currentOffset == start || !at(end) && !consume(COMMA)) break
    }
    expect(end, if (array) "]" else "}")
    m.done(if (array) JSStubElementTypes.DESTRUCTURING_ARRAY else JSStubElementTypes.DESTRUCTURING_OBJECT)
  }

  private fun parseArrayPatternElement() {
    if (at(DOT_DOT_DOT)) {
      // A rest element `...x` gets its own rest node around its target.
      val rest = b.mark()
      advance()
      bindingTarget()
      rest.done(JSStubElementTypes.DESTRUCTURING_ARRAY_REST)
      return
    }
    bindingTarget()
  }

  /** A variable with an optional default, or a nested pattern. */
  private fun bindingTarget() {
    if (at(LBRACE) || at(LBRACKET)) {
      parseBindingPattern()
      // A default after a nested pattern stays inside the enclosing node, since patterns get no
      // variable node.
      if (consume(EQ)) expressions.parseAssignmentExpression()
      return
    }
    val v = b.mark()
    // expectIdentifier has already reported the missing name; the marker is dropped so no empty
    // variable node is left.
    if (!expectIdentifier()) {
      v.drop()
      return
    }
    if (consume(EQ)) expressions.parseAssignmentExpression()
    v.done(variableType)
  }

  private fun parseObjectPatternProperty() {
    val m = b.mark()
    if (consume(DOT_DOT_DOT)) {
      bindingTarget()
      m.done(JSStubElementTypes.DESTRUCTURING_PROPERTY)
      return
    }
    // A name not followed by ':' is a shorthand property such as `{a}` or `{a = 1}`, whose target
    // becomes a variable node.
    if (isIdentifier() && la(1) !== COLON) {
      bindingTarget()
      m.done(JSStubElementTypes.DESTRUCTURING_SHORTHANDED_PROPERTY)
      return
    }
    // a keyword names a property only before ':'
    if (!isPropertyNameStart() || at(com.intellij.lang.javascript.JSKeywordSets.JS_RESERVED_WORDS) && la(1) !== COLON || !propertyName()) {
      // Nothing is consumed here, so parseBindingPattern sees no progress and ends the pattern.
      m.drop()
      return
    }
    expect(COLON, ":")
    bindingTarget()
    m.done(JSStubElementTypes.DESTRUCTURING_PROPERTY)
  }

  /** @name, @name.member or @call(args). */
  fun parseDecorator() {
    val m = b.mark()
    advance()
    // `@(expr)` is read as a left-hand side expression; otherwise a dotted name is read, and when
    // '(' follows, precede() wraps it in a call node that starts where the name starts.
    if (at(LPAR)) expressions.parseLeftHandSide() else {
      val reference = expressions.parseQualifiedReference()
      if (at(LPAR)) {
        reference.precede().also { expressions.parseArguments() }.done(JSStubElementTypes.CALL_EXPRESSION)
      }
    }
    m.done(JSStubElementTypes.ES6_DECORATOR)
  }

  /** class [name] [type parameters] [extends ...] [implements ...] { members }, after what [m] started. */
  fun parseClassRest(m: PsiBuilder.Marker, type: IElementType): PsiBuilder.Marker {
    advance()
    // The name is optional, and `implements` is never taken as it, so an anonymous class can go
    // straight to its implements list.
    if (isIdentifier() && !at(IMPLEMENTS_KEYWORD)) identifier()
    if (at(LT)) types.parseTypeParameters()
    // The extends clause holds one left-hand side expression, which may be a call such as
    // `mixin(A)`.
    if (at(EXTENDS_KEYWORD)) {
      val list = b.mark()
      advance()
      expressions.parseLeftHandSide()
      list.done(JSStubElementTypes.ES6_EXTENDS_LIST)
    }
    if (at(IMPLEMENTS_KEYWORD)) types.parseReferenceList(JSStubElementTypes.IMPLEMENTS_LIST)
    parseClassBody()
    m.done(type)
    return m
  }

  private fun parseClassBody() {
    // Without '{' nothing more is read and the class node ends here.
    if (!expect(LBRACE, "{")) return
    while (!at(RBRACE) && !b.eof()) {
      if (consume(SEMICOLON)) continue
      val start = b.currentOffset
      parseClassMember()
      // A member that consumed nothing has its token skipped with an error, so the loop always
      // moves forward.
      if (b.currentOffset == start) errorAdvance(message("unexpected.token"))
    }
    expect(RBRACE, "}")
  }

  /** Whether the word here is a modifier of the member that follows, not the member's name. */
  private fun isModifier(): Boolean {
    if (!at(memberModifiers) && !at(GET_KEYWORD) && !at(SET_KEYWORD)) return false
    val next = la(1)
    // `async` followed by a line break names a member instead of modifying it.
    if (at(ASYNC_KEYWORD) && newLineAfter()) return false
    // A word is a modifier only if a property name, '*' or '@' follows, or '{' after static; so
    // `static() {}` and `get = 1` keep the word as the member's name.
    return isPropertyNameStart(next) || next === MULT || next === AT || (at(STATIC_KEYWORD) && next === LBRACE)
  }

  private fun parseClassMember() {
    val m = b.mark()
    // A static block: its `static` gets an attribute list of its own, and m is dropped so no
    // member node wraps them.
    if (at(STATIC_KEYWORD) && la(1) === LBRACE) {
      // a static initialization block
      b.mark().also { advance() }.done(JSStubElementTypes.ATTRIBUTE_LIST)
      statements.parseBlock()
      m.drop()
      return
    }
    val attributes = b.mark()
    var modifiers = false
    // get and set are left out here and read below as accessor markers.
    while (at(AT) || isModifier() && !at(GET_KEYWORD) && !at(SET_KEYWORD)) {
      if (at(AT)) parseDecorator() else advance()
      modifiers = true
    }
    if (modifiers) attributes.done(JSStubElementTypes.ATTRIBUTE_LIST) else attributes.drop()
    // A TypeScript index signature `[key: T]` is recognised by '[', name, ':' and handed over with
    // m.
    if (ts && at(LBRACKET) && isIdentifier(la(1)) && la(2) === COLON) {
      types.parseIndexSignature(m)
      return
    }
    val field = b.mark()
    // get or set marks an accessor only when isModifier finds a name after it, as in `get x()`,
    // but not in `get()`.
    val accessor = (at(GET_KEYWORD) || at(SET_KEYWORD)) && isModifier()
    if (accessor) advance()
    val generator = consume(MULT)
    if (!propertyName()) {
      field.drop()
      // Modifiers without a name still get a field statement node to hold them.
      if (modifiers) m.done(ES6StubElementTypes.FIELD_STATEMENT) else m.drop()
      return
    }
    if (ts) consume(QUEST)
    // An accessor, a generator, '(' or '<' makes a method, as in `foo<T>(a) {}`; the field marker
    // is dropped and m becomes a function.
    if (accessor || generator || at(LPAR) || at(LT)) {
      field.drop()
      parseFunctionSignatureAndBody()
      m.done(functionDeclarationType)
      return
    }
    // a field: the statement holds the modifiers and the field, the field its name, type and initializer
    if (ts) consume(EXCL)
    types.parseTypeAnnotation()
    if (consume(EQ)) expressions.parseAssignmentExpression()
    field.done(fieldType)
    // The field ends with ';', a line break, '}' or the end of input.
    semicolon()
    m.done(ES6StubElementTypes.FIELD_STATEMENT)
  }
}
