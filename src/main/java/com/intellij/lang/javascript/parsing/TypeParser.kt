/*
 * Parses TypeScript type syntax and TypeScript-only declarations into PsiBuilder markers. It
 * shares the builder b with the other parser parts it calls: functions for parameter lists,
 * expressions for qualified references and initializers, and statements for namespace bodies.
 * Types are read by precedence: parseType handles function types, return-position predicates and
 * conditional types, then calls down through parseUnionType, parseTypeOperator, parsePostfixType
 * and parsePrimaryType. Postfix and conditional forms wrap an already finished node through
 * precede, so the outer node starts where its first operand started. The declaration methods
 * finish a marker the caller opened and skip the declaring keyword with an unchecked advance.
 */
package com.intellij.lang.javascript.parsing

import com.intellij.lang.PsiBuilder
import com.intellij.lang.javascript.JSElementTypes
import com.intellij.lang.javascript.JSStubElementTypes
import com.intellij.lang.javascript.JSTokenTypes.*
import com.intellij.lang.typescript.TypeScriptElementTypes.Companion.ARRAY_TYPE
import com.intellij.lang.typescript.TypeScriptElementTypes.Companion.CONDITIONAL_TYPE
import com.intellij.lang.typescript.TypeScriptElementTypes.Companion.FUNCTION_TYPE
import com.intellij.lang.typescript.TypeScriptElementTypes.Companion.IMPORT_TYPE
import com.intellij.lang.typescript.TypeScriptElementTypes.Companion.INDEXED_ACCESS_TYPE
import com.intellij.lang.typescript.TypeScriptElementTypes.Companion.INDEX_SIGNATURE
import com.intellij.lang.typescript.TypeScriptElementTypes.Companion.INFER_TYPE
import com.intellij.lang.typescript.TypeScriptElementTypes.Companion.LITERAL_TYPE
import com.intellij.lang.typescript.TypeScriptElementTypes.Companion.MAPPED_TYPE
import com.intellij.lang.typescript.TypeScriptElementTypes.Companion.MAPPED_TYPE_PARAMETER
import com.intellij.lang.typescript.TypeScriptElementTypes.Companion.OBJECT_TYPE
import com.intellij.lang.typescript.TypeScriptElementTypes.Companion.PARENTHESIZED_TYPE
import com.intellij.lang.typescript.TypeScriptElementTypes.Companion.PROPERTY_SIGNATURE
import com.intellij.lang.typescript.TypeScriptElementTypes.Companion.SINGLE_TYPE
import com.intellij.lang.typescript.TypeScriptElementTypes.Companion.TEMPLATE_LITERAL_TYPE
import com.intellij.lang.typescript.TypeScriptElementTypes.Companion.TUPLE_TYPE
import com.intellij.lang.typescript.TypeScriptElementTypes.Companion.TYPEOF_TYPE
import com.intellij.lang.typescript.TypeScriptElementTypes.Companion.TYPE_ARGUMENT_LIST
import com.intellij.lang.typescript.TypeScriptElementTypes.Companion.TYPE_OPERATOR
import com.intellij.lang.typescript.TypeScriptElementTypes.Companion.TYPE_PARAMETER
import com.intellij.lang.typescript.TypeScriptElementTypes.Companion.TYPE_PARAMETER_LIST
import com.intellij.lang.typescript.TypeScriptElementTypes.Companion.TYPE_PREDICATE
import com.intellij.lang.typescript.TypeScriptElementTypes.Companion.UNION_OR_INTERSECTION_TYPE
import com.intellij.lang.typescript.TypeScriptStubElementTypes
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.TokenSet

/**
 * TypeScript types and the declarations only TypeScript has: interfaces, type aliases, enums and
 * namespaces. In JavaScript nothing here reads a token.
 */
open class TypeParser(parser: JavaScriptParser<*, *, *, *>) : ParserPart(parser) {
  /**
   * Tokens that alone make a LITERAL_TYPE; a negative number such as -1 is recognized separately
   * in parsePrimaryType as MINUS followed by NUMERIC_LITERAL.
   */
  private val literalTypes = TokenSet.create(STRING_LITERAL, SINGLE_QUOTE_STRING_LITERAL, NUMERIC_LITERAL, TRUE_KEYWORD, FALSE_KEYWORD)
  /**
   * Keywords that form a SINGLE_TYPE on their own, as in a void return type or a this type.
   */
  private val keywordTypes = TokenSet.create(VOID_KEYWORD, NULL_KEYWORD, THIS_KEYWORD)

  /** : type, in TypeScript. */
  fun parseTypeAnnotation() {
    // Outside TypeScript nothing is consumed, so a colon stays for the caller.
    if (ts && consume(COLON)) parseType()
  }

  /** The return type of a function; true unless a type was expected and missing. */
  fun parseReturnType(): Boolean {
    // Returns true both in JavaScript and when no colon follows; it returns false only when a
    // colon was read and parseType produced no node.
    if (!ts || !consume(COLON)) return true
    return parseType(returnType = true) != null
  }

  /**
   * Returns the finished marker of a whole type, or null when no type can start here. With
   * returnType set it also accepts predicates such as x is string or asserts x, which only return
   * positions allow.
   */
  fun parseType(returnType: Boolean = false): PsiBuilder.Marker? {
    // Function types are tried first: a type parameter list, new or abstract new, or a ( that
    // isFunctionType accepts as a parameter list.
    if (at(LT) || at(NEW_KEYWORD) || at(ABSTRACT_KEYWORD) && la(1) === NEW_KEYWORD || at(LPAR) && isFunctionType()) {
      return parseFunctionType()
    }
    // Predicate forms are asserts followed by a name, or a name or this followed by is; asserts x
    // alone yields a predicate with no type.
    if (returnType && (b.tokenText == "asserts" && isIdentifier(la(1)) || (isIdentifier() || at(THIS_KEYWORD)) && la(1) === IS_KEYWORD)) {
      val m = b.mark()
      if (b.tokenText == "asserts") advance()
      // Skips the parameter name or this; for asserts x is T, the is and the T are read next.
      advance()
      if (consume(IS_KEYWORD)) parseType()
      m.done(TYPE_PREDICATE)
      return m
    }
    val checked = parseUnionType() ?: return null
    // An extends on a new line is left unread, so only a one-line T extends U ? A : B becomes a
    // conditional type.
    if (!at(EXTENDS_KEYWORD) || newLineBefore()) return checked
    val m = checked.precede()
    advance()
    // The extends type is read as a union rather than through parseType, so its ? is left for the
    // expect below. Example: T extends string ? 1 : 0 gives the checked type T, the extends type
    // string, then 1 and 0 as the branches.
    parseUnionType()
    expect(QUEST, "?")
    parseType()
    expect(COLON, ":")
    parseType()
    m.done(CONDITIONAL_TYPE)
    return m
  }

  /** Whether the '(' here starts the parameters of a function type, not a parenthesized type. */
  private fun isFunctionType(): Boolean {
    // la(1) is the token right after the opening (.
    val next = la(1)
    // An empty list, a rest parameter or a destructuring pattern can only be parameters.
    if (next === RPAR || next === DOT_DOT_DOT || next === LBRACE || next === LBRACKET) return true
    val after = la(2)
    // Any identifier after ( counts as a parameter name; this counts only when followed by :, ,,
    // ?, = or ) =>, as in (this: Foo) => void.
    return isIdentifier(next) || next === THIS_KEYWORD && (after === COLON || after === COMMA || after === QUEST || after === EQ || after === RPAR && la(3) === EQGT)
  }

  /**
   * Reads [abstract] [new] [<T>] (params) => type; a missing ( is reported, but the arrow and
   * return type are still read.
   */
  private fun parseFunctionType(): PsiBuilder.Marker {
    val m = b.mark()
    consume(ABSTRACT_KEYWORD)
    consume(NEW_KEYWORD)
    if (at(LT)) parseTypeParameters()
    if (at(LPAR)) functions.parseParameterList() else error(message("expected.token", "("))
    expect(EQGT, "=>")
    // The return type allows predicates, so (x: unknown) => x is string parses as a predicate.
    parseType(returnType = true)
    m.done(FUNCTION_TYPE)
    return m
  }

  /** Types joined by | and &, maybe with one before the first. */
  private fun parseUnionType(): PsiBuilder.Marker? {
    // The marker starts before an optional leading | or &, so the node for | A | B covers that
    // operator too.
    val m = b.mark()
    val leading = consume(OR) || consume(AND)
    val first = parseTypeOperator()
    // A lone type without a leading operator is returned unwrapped; with a leading operator, even
    // | A becomes a one-member union node.
    if (first == null || !leading && !at(OR) && !at(AND)) {
      m.drop()
      return first
    }
    // | and & share one flat node: A | B & C is a single UNION_OR_INTERSECTION_TYPE with three
    // members.
    while (consume(OR) || consume(AND)) parseTypeOperator()
    m.done(UNION_OR_INTERSECTION_TYPE)
    return m
  }

  private fun parseTypeOperator(): PsiBuilder.Marker? {
    // Prefix operators nest by recursion and bind looser than postfix forms: keyof T[] is keyof
    // applied to T[].
    if (at(KEYOF_KEYWORD) || at(UNIQUE_KEYWORD) || at(READONLY_KEYWORD)) {
      val m = b.mark()
      advance()
      parseTypeOperator()
      m.done(TYPE_OPERATOR)
      return m
    }
    if (at(INFER_KEYWORD)) {
      val m = b.mark()
      advance()
      // The inferred name and its constraint form a TYPE_PARAMETER nested inside the INFER_TYPE
      // node.
      val parameter = b.mark()
      expectIdentifier()
      // The constraint is taken only if the block reports success, meaning a union type was read
      // and no ? comes next. In infer U extends string ? A : B, the ? shows that this extends
      // starts the enclosing conditional type.
      if (at(EXTENDS_KEYWORD)) attempt { advance(); parseUnionType() != null && !at(QUEST) }
      parameter.done(TYPE_PARAMETER)
      m.done(INFER_TYPE)
      return m
    }
    return parsePostfixType()
  }

  private fun parsePostfixType(): PsiBuilder.Marker? {
    // Each [ on the same line wraps the previous result. So T[][] is an ARRAY_TYPE around an
    // ARRAY_TYPE, and T["k"] is an INDEXED_ACCESS_TYPE.
    var type = parsePrimaryType() ?: return null
    while (at(LBRACKET) && !newLineBefore()) {
      val m = type.precede()
      advance()
      if (consume(RBRACKET)) {
        m.done(ARRAY_TYPE)
      }
      else {
        parseType()
        expect(RBRACKET, "]")
        m.done(INDEXED_ACCESS_TYPE)
      }
      type = m
    }
    return type
  }

  private fun parsePrimaryType(): PsiBuilder.Marker? {
    // The marker is dropped only in the else branch, and every other branch finishes it, so a
    // non-null result is always a completed node.
    val m = b.mark()
    when {
      at(literalTypes) || at(MINUS) && la(1) === NUMERIC_LITERAL -> {
        consume(MINUS)
        advance()
        m.done(LITERAL_TYPE)
      }
      at(BACKQUOTE) -> {
        advance()
        // Alternates ${ type } placeholders with STRING_TEMPLATE_PART tokens; any other token ends
        // the loop, after which the closing backquote is expected.
        while (!at(BACKQUOTE) && !b.eof()) {
          if (consume(DOLLAR)) {
            expect(LBRACE, "{")
            parseType()
            expect(RBRACE, "}")
          }
          else if (!consume(STRING_TEMPLATE_PART)) break
        }
        expect(BACKQUOTE, "`")
        m.done(TEMPLATE_LITERAL_TYPE)
      }
      at(keywordTypes) -> {
        advance()
        m.done(SINGLE_TYPE)
      }
      at(TYPEOF_KEYWORD) -> {
        advance()
        // typeof import("m") gets its own IMPORT_TYPE node inside the TYPEOF_TYPE; otherwise a
        // qualified name follows, as in typeof obj.prop.
        if (at(IMPORT_KEYWORD)) parseImportType(b.mark()) else expressions.parseQualifiedReference()
        if (at(LT)) parseTypeArguments()
        m.done(TYPEOF_TYPE)
      }
      at(IMPORT_KEYWORD) -> parseImportType(m)
      // A brace starts either a mapped type or an object type literal, chosen by lookahead in
      // isMappedType.
      at(LBRACE) -> if (isMappedType()) parseMappedType(m) else {
        parseTypeMembers()
        m.done(OBJECT_TYPE)
      }
      at(LBRACKET) -> {
        advance()
        // Each tuple element may carry ..., a label written as name: or name?:, the type itself,
        // and a trailing ?.
        while (!at(RBRACKET) && !b.eof()) {
          consume(DOT_DOT_DOT)
          if (isIdentifier() && (la(1) === COLON || la(1) === QUEST && la(2) === COLON)) {
            identifier()
            consume(QUEST)
            // Skips the colon after the label.
            advance()
          }
          // A failed element or a missing comma stops the loop; the ] is still expected before the
          // node is finished.
          if (parseType() == null) break
          consume(QUEST)
          if (!at(RBRACKET) && !consume(COMMA)) break
        }
        expect(RBRACKET, "]")
        m.done(TUPLE_TYPE)
      }
      at(LPAR) -> {
        advance()
        parseType()
        expect(RPAR, ")")
        m.done(PARENTHESIZED_TYPE)
      }
      isIdentifier() -> {
        expressions.parseQualifiedReference()
        // Type arguments on a later line are not read as part of this reference.
        if (at(LT) && !newLineBefore()) parseTypeArguments()
        m.done(SINGLE_TYPE)
      }
      else -> {
        m.drop()
        // Nothing is consumed on this path.
        error(message("expected.type"))
        return null
      }
    }
    return m
  }

  /** import("module").Name<T> */
  private fun parseImportType(m: PsiBuilder.Marker) {
    advance()
    expect(LPAR, "(")
    // Only a string literal is accepted as the module name; any other token is reported and left
    // unread.
    if (at(STRING_LITERAL) || at(SINGLE_QUOTE_STRING_LITERAL)) advance() else error(message("expected.token", "string"))
    expect(RPAR, ")")
    // Trailing .Name segments and type arguments follow, as in import("m").A.B<T>.
    while (consume(DOT)) propertyName()
    if (at(LT)) parseTypeArguments()
    m.done(IMPORT_TYPE)
  }

  private fun isMappedType(): Boolean {
    var i = 1
    // Skips modifiers before the [: readonly is one token, and + or - with readonly is two.
    // Example: for { -readonly [K in T]: V }, i becomes 3, so la(3) is [, la(4) is K and la(5) is
    // in.
    if (la(i) === READONLY_KEYWORD || la(i) === PLUS || la(i) === MINUS) i += if (la(i) === READONLY_KEYWORD) 1 else 2
    return la(i) === LBRACKET && isIdentifier(la(i + 1)) && la(i + 2) === IN_KEYWORD
  }

  /** { [readonly] [K in T as N]?: V } */
  private fun parseMappedType(m: PsiBuilder.Marker) {
    // The plain advances over {, [ and in rely on the layout that isMappedType confirmed.
    advance()
    if (consume(PLUS) || consume(MINUS)) expect(READONLY_KEYWORD, "readonly") else consume(READONLY_KEYWORD)
    advance()
    val parameter = b.mark()
    identifier()
    advance()
    parseType()
    // K in T forms the MAPPED_TYPE_PARAMETER; the optional as clause stays outside it.
    parameter.done(MAPPED_TYPE_PARAMETER)
    if (consume(AS_KEYWORD)) parseType()
    expect(RBRACKET, "]")
    // A + or - must be followed by ?; a bare ? is optional.
    if (consume(PLUS) || consume(MINUS)) expect(QUEST, "?") else consume(QUEST)
    parseTypeAnnotation()
    consume(SEMICOLON)
    expect(RBRACE, "}")
    m.done(MAPPED_TYPE)
  }

  /** < type, ... >: true when it was read whole. */
  fun parseTypeArguments(): Boolean {
    // The caller has checked for <, which is skipped unchecked.
    val m = b.mark()
    advance()
    var complete = true
    while (!at(GT) && !b.eof()) {
      // A missing type or comma ends the list at once; the > is still expected and the node is
      // still finished.
      if (parseType() == null) {
        complete = false
        break
      }
      if (!at(GT)) complete = expect(COMMA, ",") && complete
      if (!complete) break
    }
    // Returns false if any part failed; for example, <A B> lacks a comma and yields false.
    complete = expect(GT, ">") && complete
    m.done(TYPE_ARGUMENT_LIST)
    return complete
  }

  /** < [const] [in] [out] T [extends C] [= D], ... >: true when it was read whole. */
  fun parseTypeParameters(): Boolean {
    // In JavaScript nothing is consumed and false is returned.
    if (!ts) return false
    val m = b.mark()
    advance()
    var complete = true
    while (!at(GT) && !b.eof()) {
      val parameter = b.mark()
      // A modifier counts only before an identifier, so in <out> the word out is the parameter
      // name.
      while ((at(CONST_KEYWORD) || at(IN_KEYWORD) || b.tokenText == "out") && isIdentifier(la(1))) advance()
      // Without a name, the parameter marker is dropped and the list ends; the > is still
      // expected.
      if (!expectIdentifier()) {
        parameter.drop()
        complete = false
        break
      }
      if (consume(EXTENDS_KEYWORD)) parseType()
      if (consume(EQ)) parseType()
      parameter.done(TYPE_PARAMETER)
      // Unlike in parseTypeArguments, a missing comma marks the list incomplete, but the loop goes
      // on to the next parameter.
      if (!at(GT)) complete = expect(COMMA, ",") && complete
    }
    complete = expect(GT, ">") && complete
    m.done(TYPE_PARAMETER_LIST)
    return complete
  }

  /** extends or implements, then names with type arguments. */
  fun parseReferenceList(type: IElementType) {
    val list = b.mark()
    advance()
    // At least one member is read. Each is an EXTENDS_LIST_MEMBER with optional type arguments,
    // repeated while commas follow.
    do {
      val member = b.mark()
      expressions.parseQualifiedReference()
      if (at(LT)) parseTypeArguments()
      member.done(JSStubElementTypes.EXTENDS_LIST_MEMBER)
    }
    while (consume(COMMA))
    list.done(type)
  }

  /** [key: K]: V, after what [m] started. */
  fun parseIndexSignature(m: PsiBuilder.Marker) {
    // Skips the [, reads the key name, then skips the colon; parseTypeMember checks the [ name :
    // layout before calling this.
    advance()
    identifier()
    advance()
    parseType()
    expect(RBRACKET, "]")
    parseTypeAnnotation()
    memberSeparator()
    m.done(INDEX_SIGNATURE)
  }

  private fun memberSeparator() {
    // A semicolon or comma is consumed; before } or after a line break none is needed; otherwise
    // an error is reported and nothing is consumed.
    if (!consume(SEMICOLON) && !consume(COMMA) && !at(RBRACE) && !newLineBefore()) error(message("expected.token", ";"))
  }

  /** { members } of an interface or a type literal. */
  private fun parseTypeMembers() {
    if (!expect(LBRACE, "{")) return
    while (!at(RBRACE) && !b.eof()) {
      // Progress guard: when a member consumed nothing, errorAdvance is called so the loop does
      // not retry the same offset.
      val start = b.currentOffset
      parseTypeMember()
      if (b.currentOffset == start) errorAdvance(message("unexpected.token"))
    }
    expect(RBRACE, "}")
  }

  private fun parseTypeMember() {
    val m = b.mark()
    // A call signature (…) or <T>(…), or a construct signature new (…); new is taken only when (
    // or < follows.
    if (at(LPAR) || at(LT) || at(NEW_KEYWORD) && (la(1) === LPAR || la(1) === LT)) {
      consume(NEW_KEYWORD)
      if (at(LT)) parseTypeParameters()
      functions.parseParameterList()
      parseReturnType()
      memberSeparator()
      m.done(JSStubElementTypes.CALL_SIGNATURE)
      return
    }
    // readonly is a modifier only when a property name follows, so readonly: T stays a property
    // named readonly. Reading it before the index check lets readonly [k: string]: T become an
    // index signature.
    if (at(READONLY_KEYWORD) && isPropertyNameStart(la(1))) advance()
    if (at(LBRACKET) && isIdentifier(la(1)) && la(2) === COLON) {
      parseIndexSignature(m)
      return
    }
    // get and set are accessors only when a name follows, so get(): T is a method named get.
    val accessor = (at(GET_KEYWORD) || at(SET_KEYWORD)) && isPropertyNameStart(la(1))
    if (accessor) advance()
    if (!propertyName()) {
      // With no property name, the marker is dropped and nothing is consumed, so parseTypeMembers'
      // progress guard takes over.
      m.drop()
      return
    }
    consume(QUEST)
    // Accessors, or a name followed by ( or <, become method signatures.
    if (accessor || at(LPAR) || at(LT)) {
      if (at(LT)) parseTypeParameters()
      if (at(LPAR)) functions.parseParameterList() else error(message("expected.token", "("))
      parseReturnType()
      memberSeparator()
      m.done(JSStubElementTypes.FUNCTION_SIGNATURE)
      return
    }
    parseTypeAnnotation()
    memberSeparator()
    m.done(PROPERTY_SIGNATURE)
  }

  /** interface Name [type parameters] [extends ...] { members }, after what [m] started. */
  fun parseInterface(m: PsiBuilder.Marker) {
    advance()
    expectIdentifier()
    if (at(LT)) parseTypeParameters()
    if (at(EXTENDS_KEYWORD)) parseReferenceList(JSStubElementTypes.EXTENDS_LIST)
    parseTypeMembers()
    m.done(JSStubElementTypes.TYPESCRIPT_INTERFACE)
  }

  /** type Name [type parameters] = type, after what [m] started. */
  fun parseTypeAlias(m: PsiBuilder.Marker) {
    // Skips the type keyword, then reads the name, optional type parameters, = and the aliased
    // type.
    advance()
    expectIdentifier()
    if (at(LT)) parseTypeParameters()
    expect(EQ, "=")
    parseType()
    semicolon()
    m.done(JSStubElementTypes.TYPESCRIPT_TYPE_ALIAS)
  }

  /** [const] enum Name { Member [= value], ... }, after what [m] started. */
  fun parseEnum(m: PsiBuilder.Marker) {
    // An optional const comes before the enum keyword that advance skips.
    consume(CONST_KEYWORD)
    advance()
    expectIdentifier()
    // Without a {, the enum node is finished with no members.
    if (expect(LBRACE, "{")) {
      while (!at(RBRACE) && !b.eof()) {
        val field = b.mark()
        if (!propertyName()) {
          field.drop()
          error(message("expected.name"))
          break
        }
        // The initializer is a full assignment expression, as in A = 1 << 2.
        if (consume(EQ)) expressions.parseAssignmentExpression()
        field.done(TypeScriptStubElementTypes.TYPESCRIPT_ENUM_FIELD)
        // A member not followed by a comma must be the last one; otherwise the loop stops and } is
        // expected.
        if (!at(RBRACE) && !consume(COMMA)) break
      }
      expect(RBRACE, "}")
    }
    m.done(JSStubElementTypes.TYPESCRIPT_ENUM)
  }

  /** namespace A.B { ... }, module "m" { ... } or global { ... }, after what [m] started. */
  fun parseModule(m: PsiBuilder.Marker) {
    // global is recognized by its text and remapped to IDENTIFIER, so it becomes the declaration's
    // name token.
    if (b.tokenText == "global") {
      b.remapCurrentToken(IDENTIFIER)
      advance()
    }
    else {
      advance()
      // A quoted name declares a module such as module "m"; otherwise a dotted name such as A.B.C
      // is read.
      if (at(STRING_LITERAL) || at(SINGLE_QUOTE_STRING_LITERAL)) advance() else {
        expectIdentifier()
        while (consume(DOT)) expectIdentifier()
      }
    }
    if (consume(LBRACE)) {
      while (!at(RBRACE) && !b.eof()) statements.parseStatement()
      expect(RBRACE, "}")
    }
    else {
      // Without a body, as in declare module "m", semicolon() is called instead.
      semicolon()
    }
    m.done(JSStubElementTypes.TYPESCRIPT_MODULE)
  }
}
