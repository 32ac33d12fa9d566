/*
 * Parses expressions by recursive descent over the PsiBuilder `b`, one level per method:
 * parseExpression, parseAssignmentExpression, parseConditional, parseBinary across the precedence
 * table, then parseUnary, parseLeftHandSide and parsePrimary. A node that wraps an operand it has
 * already finished is opened with precede(), so left operands are enclosed after they are read.
 * Arrow functions and TypeScript type arguments are tried speculatively: a failed try rolls the
 * builder back and, for arrows, restores parser.errorCount, so it leaves no nodes and no errors.
 * JSX is read from the lexer's XML tokens.
 */
package com.intellij.lang.javascript.parsing

import com.intellij.lang.PsiBuilder
import com.intellij.lang.ecmascript6.ES6ElementTypes
import com.intellij.lang.ecmascript6.ES6StubElementTypes
import com.intellij.lang.javascript.JSElementTypes
import com.intellij.lang.javascript.JSStubElementTypes
import com.intellij.lang.javascript.JSTokenTypes.*
import com.intellij.lang.typescript.TypeScriptElementTypes
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.TokenSet
import com.intellij.psi.xml.XmlElementType

/**
 * Expressions, from comma expressions down to literals, with arrow functions, templates and JSX.
 * Each method returns the marker of the expression it read, done, or null when none starts here.
 */
open class ExpressionParser(parser: JavaScriptParser<*, *, *, *>) : ParserPart(parser) {
  private val literals = TokenSet.create(NUMERIC_LITERAL, STRING_LITERAL, SINGLE_QUOTE_STRING_LITERAL, REGEXP_LITERAL,
                                         TRUE_KEYWORD, FALSE_KEYWORD, NULL_KEYWORD)
  private val prefixOperators = TokenSet.create(EXCL, TILDE, PLUS, MINUS, PLUSPLUS, MINUSMINUS, TYPEOF_KEYWORD, VOID_KEYWORD,
                                                DELETE_KEYWORD, AWAIT_KEYWORD)

  /** Binary operators by precedence, lowest first; ** is the only one that groups to the right. */
  private val precedence = listOf(
    TokenSet.create(QUEST_QUEST), TokenSet.create(OROR), TokenSet.create(ANDAND), TokenSet.create(OR), TokenSet.create(XOR),
    TokenSet.create(AND), TokenSet.create(EQEQ, NE, EQEQEQ, NEQEQ), TokenSet.create(LT, GT, LE, GE, INSTANCEOF_KEYWORD, IN_KEYWORD),
    TokenSet.create(LTLT, GTGT, GTGTGT), TokenSet.create(PLUS, MINUS), TokenSet.create(MULT, DIV, PERC), TokenSet.create(MULTMULT))
  /**
   * Index of the relational set in precedence; as and satisfies are read at this level, and shifts
   * only at relational + 1.
   */
  private val relational = 7

  /**
   * noIn is handed to the operands so that binaryOperator does not take `in` as an operator. "a,
   * b, c" becomes one COMMA_EXPRESSION with three operands; a lone expression is returned without
   * a wrapper.
   */
  fun parseExpression(noIn: Boolean = false): PsiBuilder.Marker? {
    val expression = parseAssignmentExpression(noIn) ?: return null
    if (!at(COMMA)) return expression
    val m = expression.precede()
    while (consume(COMMA)) parseAssignmentExpression(noIn)
    m.done(JSElementTypes.COMMA_EXPRESSION)
    return m
  }

  fun parseAssignmentExpression(noIn: Boolean = false): PsiBuilder.Marker? {
    // Arrows are tried first because "(a) => a" and "x => x" begin like a parenthesized expression
    // or a name; a failed try consumes nothing.
    parseArrowFunction()?.let { return it }
    if (at(YIELD_KEYWORD)) {
      val m = b.mark()
      advance()
      consume(MULT)
      // The operand of yield is optional: it is skipped after a newline or before a token that
      // closes an expression, so both "yield;" and "yield* g()" parse.
      if (!newLineBefore() && !at(RPAR) && !at(RBRACKET) && !at(RBRACE) && !at(COMMA) && !at(SEMICOLON) && !at(COLON)) parseAssignmentExpression(noIn)
      m.done(JSElementTypes.YIELD_EXPRESSION)
      return m
    }
    val left = parseConditional(noIn) ?: return null
    val operator = assignmentOperator() ?: return left
    // the target of a plain assignment is a definition
    val target = if (operator === EQ) left.precede().also { it.done(JSStubElementTypes.DEFINITION_EXPRESSION) } else left
    // The right side recurses into parseAssignmentExpression, so "a = b = c" groups as a = (b =
    // c); for "+=" and the others the bare left operand is the target.
    val m = target.precede()
    collapseOperator(operator)
    parseAssignmentExpression(noIn)
    m.done(JSStubElementTypes.ASSIGNMENT_EXPRESSION)
    return m
  }

  /** The assignment operator here, with >>= and >>>= read from the single '>' tokens the lexer makes. */
  private fun assignmentOperator(): IElementType? {
    // The lexer's single-token assignment operators are returned as they are.
    if (at(ASSIGNMENT_OPERATIONS)) return b.tokenType
    if (!at(GT)) return null
    return when {
      // rawLookup(1) is the token right after this '>': GT, GE gives >>=, and GT, GT, GE gives
      // >>>=.
      b.rawLookup(1) === GE -> GTGTEQ
      b.rawLookup(1) === GT && b.rawLookup(2) === GE -> GTGTGTEQ
      else -> null
    }
  }

  /** Consumes an operator, joining the '>' tokens of >>, >>>, >>= and >>>= into one. */
  private fun collapseOperator(operator: IElementType) {
    // A split operator is joined only when the current token is '>'; an operator that arrived as
    // one token is consumed alone.
    val parts = when (operator) {
      GTGT, GTGTEQ -> if (at(GT)) 2 else 1
      GTGTGT, GTGTGTEQ -> if (at(GT)) 3 else 1
      else -> 1
    }
    if (parts == 1) {
      advance()
      return
    }
    // collapse turns the two or three '>' tokens into a single leaf of the operator type, so ">>>"
    // reads as one GTGTGT.
    val m = b.mark()
    repeat(parts) { advance() }
    m.collapse(operator)
  }

  private fun binaryOperator(level: Int, noIn: Boolean): IElementType? {
    val type = b.tokenType
    if (type === GT && (b.rawLookup(1) === GT || b.rawLookup(1) === GE)) {
      // '>' tokens next to each other are a shift, >> or >>>, unless an assignment >>= or >>>= ends them
      if (level != relational + 1 || b.rawLookup(1) === GE) return null
      // GT GT gives >>, and GT GT GT gives >>>; GT GT GE and GT GT GT GE give null, so the
      // assignment path reads them as >>= and >>>=. At the relational level a '>' followed by
      // another '>' returns null, which ends that level's loop so the shift level can read it.
      return if (b.rawLookup(2) === GT) GTGTGT.takeIf { b.rawLookup(3) !== GE } else GTGT.takeIf { b.rawLookup(2) !== GE }
    }
    if (noIn && type === IN_KEYWORD) return null
    return type?.takeIf { precedence[level].contains(it) }
  }

  private fun parseConditional(noIn: Boolean): PsiBuilder.Marker? {
    // The middle operand is parsed without noIn, so `in` is allowed between ? and : even when it
    // is barred elsewhere.
    val condition = parseBinary(0, noIn) ?: return null
    if (!at(QUEST)) return condition
    val m = condition.precede()
    advance()
    parseAssignmentExpression()
    expect(COLON, ":")
    parseAssignmentExpression(noIn)
    m.done(JSElementTypes.CONDITIONAL_EXPRESSION)
    return m
  }

  private fun parseBinary(level: Int, noIn: Boolean): PsiBuilder.Marker? {
    // Each level reads its operands from the next level up, so in a + b * c the + level gets b * c
    // as its right operand.
    if (level == precedence.size) return parseUnary()
    var left = parseBinary(level + 1, noIn) ?: return null
    while (true) {
      // TypeScript only, and only on the same line. "as const" takes the keyword in place of a
      // type, and the loop goes on, so "x as A as B" chains to the left.
      if (level == relational && ts && (at(AS_KEYWORD) || at(SATISFIES_KEYWORD)) && !newLineBefore()) {
        val m = left.precede()
        val satisfies = at(SATISFIES_KEYWORD)
        advance()
        if (!consume(CONST_KEYWORD)) types.parseType()
        m.done(if (satisfies) JSElementTypes.TYPE_SATISFIES_EXPRESSION else JSStubElementTypes.TYPE_AS_EXPRESSION)
        left = m
        continue
      }
      val operator = binaryOperator(level, noIn) ?: return left
      val m = left.precede()
      collapseOperator(operator)
      // ** groups to the right: its right operand is read at its own level
      parseBinary(if (operator === MULTMULT) level else level + 1, noIn)
      // The other operators read their right operand one level up and loop, so a - b - c groups as
      // (a - b) - c, while 2 ** 3 ** 2 groups as 2 ** (3 ** 2).
      m.done(JSElementTypes.BINARY_EXPRESSION)
      left = m
    }
  }

  private fun parseUnary(): PsiBuilder.Marker? {
    if (at(prefixOperators)) {
      val m = b.mark()
      advance()
      // The operand recurses into parseUnary, so "!!x" and "-typeof x" nest.
      parseUnary()
      m.done(JSElementTypes.PREFIX_EXPRESSION)
      return m
    }
    // <T>x casts are read only in TypeScript without JSX, because in JSX a '<' here starts a tag.
    if (ts && !parser.dialect.isJSX && at(LT)) {
      val m = b.mark()
      advance()
      types.parseType()
      expect(GT, ">")
      parseUnary()
      m.done(JSElementTypes.TYPE_ASSERTION)
      return m
    }
    val operand = parseLeftHandSide() ?: return null
    // A ++ or -- after a newline is not taken as a postfix operator on this operand.
    if ((at(PLUSPLUS) || at(MINUSMINUS)) && !newLineBefore()) {
      val m = operand.precede()
      advance()
      m.done(JSElementTypes.POSTFIX_EXPRESSION)
      return m
    }
    return operand
  }

  fun parseLeftHandSide(): PsiBuilder.Marker? {
    var expression = parsePrimary() ?: return null
    while (true) {
      expression = when {
        // In Kotlin && binds tighter than ||, so "?." followed by a name is read like ".", and
        // "?.(" and "?.[" fall to the next branch.
        at(DOT) || at(ELVIS) && la(1) !== LPAR && la(1) !== LBRACKET -> {
          val m = expression.precede()
          advance()
          // A missing name reports an error, yet the reference node is still completed.
          if (!propertyName()) error(message("expected.name"))
          m.also { it.done(JSElementTypes.REFERENCE_EXPRESSION) }
        }
        at(ELVIS) -> {
          // a?.() and a?.[i]
          val m = expression.precede()
          advance()
          if (at(LPAR)) {
            parseArguments()
            m.also { it.done(JSStubElementTypes.CALL_EXPRESSION) }
          }
          else m.also { index(); it.done(JSElementTypes.INDEXED_PROPERTY_ACCESS_EXPRESSION) }
        }
        at(LBRACKET) -> expression.precede().also { index(); it.done(JSElementTypes.INDEXED_PROPERTY_ACCESS_EXPRESSION) }
        at(LPAR) -> expression.precede().also { parseArguments(); it.done(JSStubElementTypes.CALL_EXPRESSION) }
        at(BACKQUOTE) -> expression.precede().also { parseTemplateLiteral(); it.done(ES6ElementTypes.TAGGED_TEMPLATE_EXPRESSION) }
        // A '!' after a newline is not taken as a non-null assertion, so "a\n!b" is not read as
        // "a!".
        ts && at(EXCL) && !newLineBefore() -> expression.precede().also { advance(); it.done(JSElementTypes.NOT_NULL_EXPRESSION) }
        ts && at(LT) -> {
          // f<T>(x): type arguments only when a call follows, else '<' compares
          val m = expression.precede()
          // When the attempt fails, the marker is dropped and the '<' is left for parseBinary as
          // less-than, so f<T>(x) becomes a call while a < b stays a comparison.
          if (!attempt { types.parseTypeArguments() && (at(LPAR) || at(BACKQUOTE)) }) {
            m.drop()
            return expression
          }
          if (at(LPAR)) parseArguments() else parseTemplateLiteral()
          m.also { it.done(JSStubElementTypes.CALL_EXPRESSION) }
        }
        else -> return expression
      }
    }
  }

  /**
   * Skips the opening token: '[' at LBRACKET, and the '[' after "?." in the optional branch.
   */
  private fun index() {
    advance()
    parseExpression()
    expect(RBRACKET, "]")
  }

  fun parseArguments() {
    val m = b.mark()
    advance()
    // The loop stops on a failed argument or on a token that is neither ',' nor ')', so "f(a, )"
    // is accepted and expect reports what is missing.
    while (!at(RPAR) && !b.eof()) {
      if (parseSpreadOrAssignment() == null || !at(RPAR) && !consume(COMMA)) break
    }
    expect(RPAR, ")")
    m.done(JSElementTypes.ARGUMENT_LIST)
  }

  private fun parseSpreadOrAssignment(): PsiBuilder.Marker? {
    if (!at(DOT_DOT_DOT)) return parseAssignmentExpression()
    val m = b.mark()
    advance()
    parseAssignmentExpression()
    m.done(JSStubElementTypes.SPREAD_EXPRESSION)
    return m
  }

  /** A name, possibly qualified: a.b.c. */
  fun parseQualifiedReference(): PsiBuilder.Marker {
    // Each dot wraps the previous reference, so a.b.c builds ((a).b).c.
    var m = b.mark()
    expectIdentifier()
    m.done(JSElementTypes.REFERENCE_EXPRESSION)
    while (at(DOT)) {
      m = m.precede()
      advance()
      if (!propertyName()) error(message("expected.name"))
      m.done(JSElementTypes.REFERENCE_EXPRESSION)
    }
    return m
  }

  private fun parsePrimary(): PsiBuilder.Marker? {
    // The marker is opened before the branch is chosen; when no branch fits, it is dropped,
    // nothing is consumed and null is returned.
    val m = b.mark()
    when {
      at(THIS_KEYWORD) -> m.also { advance(); it.done(JSElementTypes.THIS_EXPRESSION) }
      at(SUPER_KEYWORD) -> m.also { advance(); it.done(JSElementTypes.SUPER_EXPRESSION) }
      at(literals) -> m.also { advance(); it.done(JSStubElementTypes.LITERAL_EXPRESSION) }
      at(BACKQUOTE) -> m.also { parseTemplate(); it.done(JSStubElementTypes.STRING_TEMPLATE_EXPRESSION) }
      at(LBRACKET) -> m.also { parseArrayLiteral(); it.done(JSStubElementTypes.ARRAY_LITERAL_EXPRESSION) }
      at(LBRACE) -> m.also { parseObjectLiteral(); it.done(JSStubElementTypes.OBJECT_LITERAL_EXPRESSION) }
      at(LPAR) -> m.also {
        advance()
        parseExpression()
        expect(RPAR, ")")
        it.done(JSElementTypes.PARENTHESIZED_EXPRESSION)
      }
      at(FUNCTION_KEYWORD) || at(ASYNC_KEYWORD) && la(1) === FUNCTION_KEYWORD && !newLineAfter() -> {
        // async becomes an attribute list in front of the function. The newLineAfter check keeps
        // "async" at the end of one line from joining a function on the next.
        if (at(ASYNC_KEYWORD)) b.mark().also { advance() }.done(JSStubElementTypes.ATTRIBUTE_LIST)
        functions.parseFunctionRest(m, functionExpressionType)
      }
      at(CLASS_KEYWORD) -> functions.parseClassRest(m, classExpressionType)
      at(AT) -> {
        val attributes = b.mark()
        // All the decorators in front of a class expression go into one attribute list.
        while (at(AT)) functions.parseDecorator()
        attributes.done(JSStubElementTypes.ATTRIBUTE_LIST)
        functions.parseClassRest(m, classExpressionType)
      }
      at(NEW_KEYWORD) -> parseNew(m)
      at(IMPORT_KEYWORD) -> m.also {
        advance()
        // "import.meta" becomes a meta property; any other import here is read as a call,
        // import(...).
        if (consume(DOT)) {
          propertyName()
          it.done(ES6ElementTypes.META_PROPERTY)
        }
        else {
          parseArguments()
          it.done(ES6StubElementTypes.IMPORT_CALL)
        }
      }
      at(XML_START_TAG_START) -> m.also { parseTag(); it.done(JSElementTypes.JSX_XML_LITERAL_EXPRESSION) }
      // #name private identifiers are read as plain references.
      isIdentifier() || at(PRIVATE_IDENTIFIER) -> m.also {
        if (at(PRIVATE_IDENTIFIER)) advance() else identifier()
        it.done(JSElementTypes.REFERENCE_EXPRESSION)
      }
      else -> {
        m.drop()
        error(message("expected.expression"))
        return null
      }
    }
    return m
  }

  private fun parseNew(m: PsiBuilder.Marker): PsiBuilder.Marker {
    advance()
    // "new.target" is a meta property and takes no arguments.
    if (consume(DOT)) {
      propertyName()
      m.done(ES6ElementTypes.META_PROPERTY)
      return m
    }
    // the constructor: a member expression, without calls
    var callee = if (at(NEW_KEYWORD)) parseNew(b.mark()) else parsePrimary()
    while (callee != null && (at(DOT) || at(LBRACKET))) {
      callee = callee.precede().also {
        if (at(DOT)) {
          advance()
          propertyName()
          it.done(JSElementTypes.REFERENCE_EXPRESSION)
        }
        else {
          index()
          it.done(JSElementTypes.INDEXED_PROPERTY_ACCESS_EXPRESSION)
        }
      }
    }
    // Type arguments are only attempted, so a failed read leaves the tokens for what follows.
    if (ts && at(LT)) attempt { types.parseTypeArguments() }
    if (at(LPAR)) parseArguments()
    m.done(newExpressionType)
    return m
  }

  /**
   * Wraps the template that follows a tag, or type arguments, in its own string template node.
   */
  private fun parseTemplateLiteral() = b.mark().also { parseTemplate() }.done(JSStubElementTypes.STRING_TEMPLATE_EXPRESSION)

  private fun parseTemplate() {
    advance()
    while (!at(BACKQUOTE) && !b.eof()) {
      // ${ opens an embedded expression; any other token than a part or ${ ends the loop, so
      // expect reports the missing backquote.
      if (consume(DOLLAR)) {
        expect(LBRACE, "{")
        parseExpression()
        expect(RBRACE, "}")
      }
      else if (!consume(STRING_TEMPLATE_PART)) {
        break
      }
    }
    expect(BACKQUOTE, "`")
  }

  /** [a, , ...b, c,]: a hole between two commas is an empty expression; a last comma adds none. */
  private fun parseArrayLiteral() {
    advance()
    while (!at(RBRACKET) && !b.eof()) {
      if (at(COMMA)) {
        // Each hole gets a zero-width EMPTY_EXPRESSION before its comma is consumed: [a,,b] gives
        // a, an empty expression and b, and [,] gives one empty expression.
        b.mark().done(JSStubElementTypes.EMPTY_EXPRESSION)
        advance()
        continue
      }
      // The comma after an element is consumed here, so it adds no hole; [a,] gives just a.
      if (parseSpreadOrAssignment() == null || !at(RBRACKET) && !consume(COMMA)) break
    }
    expect(RBRACKET, "]")
  }

  private fun parseObjectLiteral() {
    advance()
    while (!at(RBRACE) && !b.eof()) {
      // A property that fails ends the literal with "expected.name"; expect then reports the '}'.
      if (!parseProperty()) {
        error(message("expected.name"))
        break
      }
      if (!at(RBRACE) && !consume(COMMA)) break
    }
    expect(RBRACE, "}")
  }

  private fun parseProperty(): Boolean {
    val m = b.mark()
    if (consume(DOT_DOT_DOT)) {
      parseAssignmentExpression()
      m.done(JSStubElementTypes.SPREAD_EXPRESSION)
      return true
    }
    // get, set, async and * before a name make a method
    val next = la(1)
    // get, set and async are modifiers only when isPropertyNameStart accepts the next token;
    // otherwise they are read as the property name, as in { get: 1 }.
    val modified = (at(GET_KEYWORD) || at(SET_KEYWORD) || at(ASYNC_KEYWORD)) && isPropertyNameStart(next) || at(MULT) ||
      at(ASYNC_KEYWORD) && next === MULT
    if (modified) {
      // For get, set or a leading '*' the token is simply consumed; after async a following '*' is
      // taken by consume(MULT), as in "async *gen()".
      if (at(ASYNC_KEYWORD)) b.mark().also { advance() }.done(JSStubElementTypes.ATTRIBUTE_LIST) else advance()
      consume(MULT)
    }
    if (!propertyName()) {
      m.drop()
      return false
    }
    when {
      // A '(' or '<' after the name, or any modifier, makes the property a method.
      at(LPAR) || at(LT) || modified -> {
        functions.parseFunctionSignatureAndBody()
        m.done(functionPropertyType)
      }
      consume(COLON) -> {
        parseAssignmentExpression()
        m.done(JSStubElementTypes.PROPERTY)
      }
      else -> {
        // a shorthand property, with the default value a pattern may give it
        if (consume(EQ)) parseAssignmentExpression()
        m.done(JSStubElementTypes.PROPERTY)
      }
    }
    return true
  }

  /** An arrow function here, or null, with nothing read, when none starts here. */
  private fun parseArrowFunction(): PsiBuilder.Marker? {
    // async starts an arrow only before an identifier, '(' or '<'; otherwise it is a plain name.
    val async = at(ASYNC_KEYWORD) && (isIdentifier(la(1)) || la(1) === LPAR || la(1) === LT)
    // A quick check that reads nothing: an arrow can only start with "x =>", '(', a TypeScript
    // '<', or async.
    if (!async && !(isIdentifier() && la(1) === EQGT) && !at(LPAR) && !(ts && at(LT))) return null
    val m = b.mark()
    // The error count is saved so that a try that logged errors can be undone together with its
    // nodes.
    val errors = parser.errorCount
    if (async) {
      b.mark().also { advance() }.done(JSStubElementTypes.ATTRIBUTE_LIST)
      // A newline after async means it is not the start of an arrow.
      if (newLineBefore()) {
        m.rollbackTo()
        return null
      }
    }
    // One bare parameter is wrapped in a parameter node and a parameter list, like "(x)".
    val arrow = if (isIdentifier() && la(1) === EQGT) {
      val list = b.mark()
      val parameter = b.mark()
      identifier()
      parameter.done(parameterType)
      list.done(parameterListType)
      true
    }
    else {
      (!at(LT) || types.parseTypeParameters()) && at(LPAR) && functions.parseParameterList() && types.parseReturnType() && at(EQGT) &&
      !newLineBefore()
    }
    // "(a, b)" with no "=>" ends up here: the builder and errorCount are restored, and
    // parseConditional reads it as a parenthesized expression.
    if (!arrow || parser.errorCount != errors) {
      parser.errorCount = errors
      m.rollbackTo()
      return null
    }
    advance()
    // The body is a block after '{' and an assignment expression otherwise.
    if (at(LBRACE)) statements.parseBlock() else parseAssignmentExpression()
    m.done(functionExpressionType)
    return m
  }

  /** A JSX element or fragment, with its attributes and children. */
  private fun parseTag() {
    val tag = b.mark()
    advance()
    // The tag name is optional, so the fragment <> parses; TypeScript type arguments may follow
    // it.
    consume(XML_TAG_NAME)
    if (at(LT)) b.mark().also { types.parseTypeArguments() }.done(JSStubElementTypes.XML_JS_GENERIC_ARG_SCRIPT)
    // Attributes are read while a name or '{' follows; {...props} becomes an embedded expression.
    while (at(XML_NAME) || at(XML_LBRACE)) {
      if (at(XML_LBRACE)) {
        embeddedExpression()
        continue
      }
      val attribute = b.mark()
      advance()
      if (consume(XML_ATTR_EQUAL)) {
        when {
          // A value is a quoted string, a {expression}, or a nested tag.
          at(XML_ATTR_VALUE_START) -> {
            val value = b.mark()
            advance()
            consume(XML_ATTR_VALUE)
            expect(XML_ATTR_VALUE_END, "\"")
            value.done(XmlElementType.XML_ATTRIBUTE_VALUE)
          }
          at(XML_LBRACE) -> embeddedExpression()
          at(XML_START_TAG_START) -> b.mark().also { parseTag() }.done(JSElementTypes.JSX_XML_LITERAL_EXPRESSION)
          else -> error(message("expected.attribute.value"))
        }
      }
      attribute.done(JSStubElementTypes.XML_ATTRIBUTE)
    }
    // A self-closing tag has no children and no closing tag.
    if (consume(XML_EMPTY_TAG_END)) {
      tag.done(XmlElementType.XML_TAG)
      return
    }
    expect(XML_TAG_END, ">")
    while (!at(XML_END_TAG_START) && !b.eof()) {
      when {
        at(XML_START_TAG_START) -> parseTag()
        at(XML_LBRACE) -> embeddedExpression()
        // Runs of text and entity references join into one XML_TEXT node.
        at(XML_TAG_CONTENT) || at(XML_ENTITY_REF) -> {
          val text = b.mark()
          while (at(XML_TAG_CONTENT) || at(XML_ENTITY_REF)) advance()
          text.done(XmlElementType.XML_TEXT)
        }
        else -> errorAdvance(message("unexpected.token"))
      }
    }
    expect(XML_END_TAG_START, "</")
    // The closing name is optional, for </>, and is not checked against the opening name.
    consume(XML_TAG_NAME)
    expect(XML_TAG_END, ">")
    tag.done(XmlElementType.XML_TAG)
  }

  /** {expression} in JSX; it may be empty, or spread attributes. */
  private fun embeddedExpression() {
    val m = b.mark()
    advance()
    // Empty braces are allowed; the node is built without an expression.
    if (!at(XML_RBRACE)) parseSpreadOrAssignment()
    expect(XML_RBRACE, "}")
    m.done(JSStubElementTypes.EMBEDDED_EXPRESSION)
  }
}
