/*
 * Declares the shared constants that JavaScript-family tree code uses to tag nodes. Most are
 * composite element types built from a name and a factory lambda that passes its single argument
 * to the matching Impl constructor. A few reuse types from the XML or stub type holders. TokenSets
 * group related types across JavaScript, ES6, TypeScript, ActionScript and Flow, so callers can
 * classify a node with one membership check. Interface fields are implicitly public static final
 * and are initialized once, in declaration order, so sets that combine other constants must stay
 * below them. The single static method maps embedded block types to their module form.
 */
package com.intellij.lang.javascript;

import com.intellij.lang.actionscript.ActionScriptStubElementTypes;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.ES6StubElementTypes;
import com.intellij.lang.javascript.flow.FlowJSStubElementTypes;
import com.intellij.lang.javascript.psi.e4x.impl.JSE4XFilterQueryArgumentListImpl;
import com.intellij.lang.javascript.psi.e4x.impl.JSE4XNamespaceReferenceImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.JSPipeExpressionImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.JSXXmlLiteralExpressionImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptExpressionWithTypeArgumentsImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptNotNullExpressionImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptSatisfiesExpressionImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptTypeAssertionImpl;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSConditionalCompileVariableReferenceImpl;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSGenericSignatureImpl;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSSuperExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSArgumentListImpl;
import com.intellij.lang.javascript.psi.impl.JSBinaryExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSBreakStatementImpl;
import com.intellij.lang.javascript.psi.impl.JSCatchBlockImpl;
import com.intellij.lang.javascript.psi.impl.JSCommaExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSConditionalExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSContinueStatementImpl;
import com.intellij.lang.javascript.psi.impl.JSDebuggerStatementImpl;
import com.intellij.lang.javascript.psi.impl.JSDoWhileStatementImpl;
import com.intellij.lang.javascript.psi.impl.JSEmptyStatementImpl;
import com.intellij.lang.javascript.psi.impl.JSExpressionStatementImpl;
import com.intellij.lang.javascript.psi.impl.JSForInStatementImpl;
import com.intellij.lang.javascript.psi.impl.JSForStatementImpl;
import com.intellij.lang.javascript.psi.impl.JSIfStatementImpl;
import com.intellij.lang.javascript.psi.impl.JSIndexedPropertyAccessExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSLabeledStatementImpl;
import com.intellij.lang.javascript.psi.impl.JSOuterLanguageElementExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSParenthesizedExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSPostfixExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSPrefixExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSReferenceExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSSwitchStatementImpl;
import com.intellij.lang.javascript.psi.impl.JSThisExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSThrowExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSThrowStatementImpl;
import com.intellij.lang.javascript.psi.impl.JSTryStatementImpl;
import com.intellij.lang.javascript.psi.impl.JSWhileStatementImpl;
import com.intellij.lang.javascript.psi.impl.JSWithStatementImpl;
import com.intellij.lang.javascript.psi.impl.JSYieldExpressionImpl;
import com.intellij.lang.javascript.types.JSArgumentListElementType;
import com.intellij.lang.javascript.types.JSBlockStatementEagerElementType;
import com.intellij.lang.javascript.types.JSCaseClauseElementType;
import com.intellij.lang.javascript.types.JSEmbeddedBlockElementType;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.lang.typescript.TypeScriptStubElementTypes;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.xml.XmlElementType;

import org.jetbrains.annotations.NotNull;

public interface JSElementTypes {
  /**
   * These two constants are the XML platform types themselves, not new ones, so checks against
   * them match nodes that the XML parser created.
   */
  IElementType XML_TEXT = XmlElementType.XML_TEXT;
  IElementType XML_ATTRIBUTE_VALUE = XmlElementType.XML_ATTRIBUTE_VALUE;

  /**
   * Argument lists use their own element type class instead of JSCompositeElementType.build, and
   * the lambda hands its argument to the JSArgumentListImpl constructor.
   */
  IElementType ARGUMENT_LIST = new JSArgumentListElementType("ARGUMENT_LIST", c1 -> new JSArgumentListImpl(c1));
  /**
   * This factory ignores its argument and calls a no-argument constructor, unlike every other
   * factory lambda in this interface.
   */
  IElementType E4X_FILTER_QUERY_ARGUMENT_LIST =
    new JSArgumentListElementType("E4X_FILTER_QUERY_ARGUMENT_LIST", c -> new JSE4XFilterQueryArgumentListImpl());
  /**
   * Each build call pairs a name string with a factory lambda, and the lambda's argument goes
   * straight into the corresponding Impl constructor.
   */
  IElementType E4X_NAMESPACE_REFERENCE = JSCompositeElementType.build("E4X_NAMESPACE_REFERENCE", c -> new JSE4XNamespaceReferenceImpl(c));
  // expressions
  IElementType SUPER_EXPRESSION = JSCompositeElementType.build("SUPER_EXPRESSION", c -> new JSSuperExpressionImpl(c));

  IElementType GENERIC_SIGNATURE = JSCompositeElementType.build("GENERIC_SIGNATURE", c -> new JSGenericSignatureImpl(c));
  IElementType CONDITIONAL_COMPILE_VARIABLE_REFERENCE =
    JSCompositeElementType.build("CONDITIONAL_COMPILE_VARIABLE_REFERENCE", c -> new JSConditionalCompileVariableReferenceImpl(c));

  /**
   * It is declared with its concrete class rather than IElementType, so callers can use that
   * class's members without a cast, and it is created from a name alone, with no factory.
   */
  JSBlockStatementEagerElementType BLOCK_STATEMENT_EAGER = new JSBlockStatementEagerElementType("BLOCK_STATEMENT_EAGER");

  IElementType LABELED_STATEMENT = JSCompositeElementType.build("LABELED_STATEMENT", c -> new JSLabeledStatementImpl(c));
  IElementType EXPRESSION_STATEMENT = JSCompositeElementType.build("EXPRESSION_STATEMENT", c -> new JSExpressionStatementImpl(c));
  IElementType DEBUGGER_STATEMENT = JSCompositeElementType.build("DEBUGGER_STATEMENT", c -> new JSDebuggerStatementImpl(c));
  IElementType EMPTY_STATEMENT = JSCompositeElementType.build("EMPTY_STATEMENT", c -> new JSEmptyStatementImpl(c));
  IElementType IF_STATEMENT = JSCompositeElementType.build("IF_STATEMENT", c -> new JSIfStatementImpl(c));

  IElementType CONTINUE_STATEMENT = JSCompositeElementType.build("CONTINUE_STATEMENT", c -> new JSContinueStatementImpl(c));
  IElementType BREAK_STATEMENT = JSCompositeElementType.build("BREAK_STATEMENT", c -> new JSBreakStatementImpl(c));
  IElementType WITH_STATEMENT = JSCompositeElementType.build("WITH_STATEMENT", c -> new JSWithStatementImpl(c));
  IElementType THROW_STATEMENT = JSCompositeElementType.build("THROW_STATEMENT", c -> new JSThrowStatementImpl(c));
  IElementType TRY_STATEMENT = JSCompositeElementType.build("TRY_STATEMENT", c -> new JSTryStatementImpl(c));
  IElementType CATCH_BLOCK = JSCompositeElementType.build("CATCH_BLOCK", c -> new JSCatchBlockImpl(c));

  /**
   * Built with a no-argument constructor, so both its name and node creation are decided inside
   * JSCaseClauseElementType.
   */
  IElementType CASE_CLAUSE = new JSCaseClauseElementType();
  IElementType SWITCH_STATEMENT = JSCompositeElementType.build("SWITCH_STATEMENT", c -> new JSSwitchStatementImpl(c));

  IElementType FOR_STATEMENT = JSCompositeElementType.build("FOR_STATEMENT", c -> new JSForStatementImpl(c));
  IElementType FOR_IN_STATEMENT = JSCompositeElementType.build("FOR_IN_STATEMENT", c -> new JSForInStatementImpl(c));
  IElementType WHILE_STATEMENT = JSCompositeElementType.build("WHILE_STATEMENT", c -> new JSWhileStatementImpl(c));
  /**
   * The name passed to build is DO_WHILE_STATEMENT while the field is DOWHILE_STATEMENT, so a
   * search by one spelling will not find the other.
   */
  IElementType DOWHILE_STATEMENT = JSCompositeElementType.build("DO_WHILE_STATEMENT", c -> new JSDoWhileStatementImpl(c));

  IElementType THIS_EXPRESSION = JSCompositeElementType.build("THIS_EXPRESSION", c -> new JSThisExpressionImpl(c));
  IElementType REFERENCE_EXPRESSION = JSCompositeElementType.build("REFERENCE_EXPRESSION", c -> new JSReferenceExpressionImpl(c));
  /**
   * The XML literal type is created from a name only by JSPsiGeneratorElementType, while the JSX
   * variant gets a factory; XML_LITERALS holds both, so one contains check covers either kind.
   */
  IElementType XML_LITERAL_EXPRESSION = new JSPsiGeneratorElementType("XML_LITERAL_EXPRESSION");
  IElementType JSX_XML_LITERAL_EXPRESSION = JSCompositeElementType.build("JSX_XML_LITERAL_EXPRESSION", c -> new JSXXmlLiteralExpressionImpl(c));
  TokenSet XML_LITERALS = TokenSet.create(XML_LITERAL_EXPRESSION , JSX_XML_LITERAL_EXPRESSION);
  IElementType PARENTHESIZED_EXPRESSION = JSCompositeElementType.build("PARENTHESIZED_EXPRESSION", c -> new JSParenthesizedExpressionImpl(c));
  /**
   * Alias of the stub type rather than a new instance, so comparing a node's type with either
   * constant gives the same answer.
   */
  IElementType ARRAY_LITERAL_EXPRESSION = JSStubElementTypes.ARRAY_LITERAL_EXPRESSION;
  IElementType YIELD_EXPRESSION = JSCompositeElementType.build("YIELD_EXPRESSION", c -> new JSYieldExpressionImpl(c));
  IElementType CONDITIONAL_EXPRESSION = JSCompositeElementType.build("CONDITIONAL_EXPRESSION", c -> new JSConditionalExpressionImpl(c));
  IElementType BINARY_EXPRESSION = JSCompositeElementType.build("BINARY_EXPRESSION", c -> new JSBinaryExpressionImpl(c));
  IElementType PREFIX_EXPRESSION = JSCompositeElementType.build("PREFIX_EXPRESSION", c -> new JSPrefixExpressionImpl(c));
  IElementType THROW_EXPRESSION = JSCompositeElementType.build("THROW_EXPRESSION", c -> new JSThrowExpressionImpl(c));
  IElementType POSTFIX_EXPRESSION = JSCompositeElementType.build("POSTFIX_EXPRESSION", c -> new JSPostfixExpressionImpl(c));
  IElementType COMMA_EXPRESSION = JSCompositeElementType.build("COMMA_EXPRESSION", c -> new JSCommaExpressionImpl(c));

  /**
   * Holds the plain and TypeScript new-expression stub types, and is merged into EXPRESSIONS
   * below.
   */
  TokenSet NEW_EXPRESSIONS = TokenSet.create(JSStubElementTypes.NEW_EXPRESSION, JSStubElementTypes.TYPESCRIPT_NEW_EXPRESSION);

  IElementType INDEXED_PROPERTY_ACCESS_EXPRESSION =
    JSCompositeElementType.build("INDEXED_PROPERTY_ACCESS_EXPRESSION", c -> new JSIndexedPropertyAccessExpressionImpl(c));
  IElementType TYPE_ASSERTION = JSCompositeElementType.build("TYPE_ASSERTION", c -> new TypeScriptTypeAssertionImpl(c));
  /**
   * The name strings here and for NOT_NULL_EXPRESSION carry a TYPESCRIPT_ prefix that the field
   * names lack.
   */
  IElementType TYPE_SATISFIES_EXPRESSION = JSCompositeElementType.build("TYPESCRIPT_SATISFIES_EXPRESSION", c -> new TypeScriptSatisfiesExpressionImpl(c));
  IElementType PIPE_EXPRESSION = JSCompositeElementType.build("PIPE_EXPRESSION", c -> new JSPipeExpressionImpl(c));
  IElementType NOT_NULL_EXPRESSION =
    JSCompositeElementType.build("TYPESCRIPT_NOT_NULL_EXPRESSION", c -> new TypeScriptNotNullExpressionImpl(c));

  IElementType OUTER_LANGUAGE_ELEMENT_EXPRESSION =
    JSCompositeElementType.build("OUTER_LANGUAGE_ELEMENT_EXPRESSION", c -> new JSOuterLanguageElementExpressionImpl(c));

  IElementType EXPRESSION_WITH_TYPE_ARGUMENTS =
    JSCompositeElementType.build("EXPRESSION_WITH_TYPE_ARGUMENTS", c -> new TypeScriptExpressionWithTypeArgumentsImpl(c));

  /**
   * Unions every type in TypeScriptElementTypes.TYPESCRIPT_TYPES with two Flow types, the maybe
   * type and the function type; no ES6 holder contributes to it.
   */
  TokenSet TYPESCRIPT_OR_ES6_TYPES =
    TokenSet.orSet(TypeScriptElementTypes.TYPESCRIPT_TYPES, TokenSet.create(FlowJSStubElementTypes.MAYBE_TYPE,
                                                                            FlowJSStubElementTypes.FLOW_FUNCTION_TYPE));
  /**
   * Object and array destructuring patterns, so code that walks into a destructured binding can
   * test for either container with one check.
   */
  TokenSet DESTRUCTURING_CONTAINERS = TokenSet.create(JSStubElementTypes.DESTRUCTURING_OBJECT, JSStubElementTypes.DESTRUCTURING_ARRAY);

  /**
   * Mixes local and top-level variable types of each language with class and enum field types; the
   * three field types are exactly the members of ES6_CLASS_FIELDS, so any such field matches both
   * sets.
   */
  TokenSet BODY_VARIABLES = TokenSet
    .create(JSStubElementTypes.VARIABLE, ActionScriptStubElementTypes.LOCAL_VARIABLE,
            TypeScriptStubElementTypes.TYPESCRIPT_VARIABLE, ActionScriptStubElementTypes.ACTIONSCRIPT_VARIABLE,
            ES6StubElementTypes.FIELD, TypeScriptStubElementTypes.TYPESCRIPT_FIELD,
            TypeScriptStubElementTypes.TYPESCRIPT_ENUM_FIELD);

  TokenSet ES6_CLASS_FIELDS =
    TokenSet.create(ES6StubElementTypes.FIELD, TypeScriptStubElementTypes.TYPESCRIPT_FIELD,
                    TypeScriptStubElementTypes.TYPESCRIPT_ENUM_FIELD);

  /**
   * Class expressions from the ES6, TypeScript and Flow stub holders.
   */
  TokenSet CLASS_EXPRESSIONS = TokenSet.create(ES6StubElementTypes.CLASS_EXPRESSION,
                                               JSStubElementTypes.TYPESCRIPT_CLASS_EXPRESSION,
                                               FlowJSStubElementTypes.FLOW_JS_CLASS_EXPRESSION);
  /**
   * Besides each language's function declaration, this set includes the ES6 decorator declaration
   * type, so decorator declarations also count in FUNCTIONS.
   */
  TokenSet FUNCTION_DECLARATIONS = TokenSet
    .create(JSStubElementTypes.FUNCTION_DECLARATION, JSStubElementTypes.TYPESCRIPT_FUNCTION,
            ActionScriptStubElementTypes.ACTIONSCRIPT_FUNCTION, FlowJSStubElementTypes.FLOW_JS_FUNCTION,
            ES6StubElementTypes.ES6_DECORATOR_DECLARATION);
  /**
   * Function expressions for plain JavaScript, TypeScript, ActionScript and Flow; this set is also
   * merged into EXPRESSIONS.
   */
  TokenSet FUNCTION_EXPRESSIONS = TokenSet
    .create(JSStubElementTypes.FUNCTION_EXPRESSION, JSStubElementTypes.TYPESCRIPT_FUNCTION_EXPRESSION,
            ActionScriptStubElementTypes.ACTIONSCRIPT_FUNCTION_EXPRESSION,
            FlowJSStubElementTypes.FLOW_JS_FUNCTION_EXPRESSION);
  TokenSet FUNCTION_PROPERTIES = TokenSet.create(JSStubElementTypes.FUNCTION_PROPERTY, JSStubElementTypes.TYPESCRIPT_FUNCTION_PROPERTY);
  /**
   * Union of the three sets above; it refers to them by simple name, so it must stay below them or
   * the interface will not compile.
   */
  TokenSet FUNCTIONS = TokenSet.orSet(FUNCTION_DECLARATIONS, FUNCTION_EXPRESSIONS, FUNCTION_PROPERTIES);
  /**
   * The explicit list is merged with FUNCTION_EXPRESSIONS, NEW_EXPRESSIONS and XML_LITERALS, so
   * function expressions count as expressions but function declarations and function properties do
   * not. The JSElementTypes-qualified names would compile even for a field declared further down,
   * but that field would still be null at this point, so every constant from this interface listed
   * here must be declared above.
   */
  TokenSet EXPRESSIONS =
    TokenSet.orSet(TokenSet.create(JSElementTypes.THIS_EXPRESSION, JSElementTypes.REFERENCE_EXPRESSION,
                                   JSStubElementTypes.LITERAL_EXPRESSION,
                                   JSElementTypes.PARENTHESIZED_EXPRESSION, JSElementTypes.ARRAY_LITERAL_EXPRESSION,
                                   JSStubElementTypes.OBJECT_LITERAL_EXPRESSION, JSStubElementTypes.ASSIGNMENT_EXPRESSION,
                                   JSElementTypes.CONDITIONAL_EXPRESSION, JSElementTypes.BINARY_EXPRESSION,
                                   JSElementTypes.PREFIX_EXPRESSION,
                                   JSElementTypes.THROW_EXPRESSION, JSElementTypes.POSTFIX_EXPRESSION,
                                   JSElementTypes.COMMA_EXPRESSION,
                                   JSElementTypes.INDEXED_PROPERTY_ACCESS_EXPRESSION, JSElementTypes.PIPE_EXPRESSION,
                                   JSStubElementTypes.CALL_EXPRESSION, JSStubElementTypes.DEFINITION_EXPRESSION,
                                   JSElementTypes.SUPER_EXPRESSION,
                                   JSStubElementTypes.STRING_TEMPLATE_EXPRESSION,
                                   JSElementTypes.TYPE_ASSERTION, JSElementTypes.YIELD_EXPRESSION,
                                   ES6StubElementTypes.CLASS_EXPRESSION,
                                   ES6ElementTypes.META_PROPERTY,
                                   ES6ElementTypes.DO_EXPRESSION,
                                   JSStubElementTypes.TYPE_AS_EXPRESSION,
                                   JSElementTypes.TYPE_SATISFIES_EXPRESSION,
                                   JSElementTypes.NOT_NULL_EXPRESSION,
                                   JSStubElementTypes.TYPESCRIPT_CLASS_EXPRESSION,
                                   FlowJSStubElementTypes.TYPE_CAST,
                                   FlowJSStubElementTypes.FLOW_JS_CLASS_EXPRESSION,
                                   ES6ElementTypes.BIND_EXPRESSION,
                                   JSStubElementTypes.SPREAD_EXPRESSION,
                                   ES6StubElementTypes.IMPORT_CALL,
                                   ES6ElementTypes.TAGGED_TEMPLATE_EXPRESSION,
                                   JSStubElementTypes.EMPTY_EXPRESSION,
                                   JSElementTypes.OUTER_LANGUAGE_ELEMENT_EXPRESSION,
                                   JSElementTypes.EXPRESSION_WITH_TYPE_ARGUMENTS),
               FUNCTION_EXPRESSIONS, NEW_EXPRESSIONS, XML_LITERALS);
  TokenSet PARAMETER_LISTS = TokenSet.create(JSStubElementTypes.PARAMETER_LIST, TypeScriptStubElementTypes.TYPESCRIPT_PARAMETER_LIST);
  /**
   * EXTENDS_LISTS covers the classic and ES6 extends lists; the next set is the same pair plus
   * IMPLEMENTS_LIST.
   */
  TokenSet EXTENDS_LISTS = TokenSet.create(JSStubElementTypes.EXTENDS_LIST, JSStubElementTypes.ES6_EXTENDS_LIST);
  TokenSet EXTENDS_IMPLEMENTS_LISTS =
    TokenSet.create(JSStubElementTypes.EXTENDS_LIST, JSStubElementTypes.ES6_EXTENDS_LIST, JSStubElementTypes.IMPLEMENTS_LIST);
  /**
   * The statement-level counterparts of BODY_VARIABLES: var statements, ES6 field statements and
   * TypeScript enum field statements.
   */
  TokenSet VAR_STATEMENTS = TokenSet.create(JSStubElementTypes.VAR_STATEMENT, ES6StubElementTypes.FIELD_STATEMENT,
                                            TypeScriptStubElementTypes.ENUM_FIELD_STATEMENT);
  /**
   * Unlike the other sets these hold tokens from JSTokenTypes, not composite types, so a qualifier
   * delimited by DOT or by ELVIS is handled alike.
   */
  TokenSet REFERENCE_QUALIFIER_DELIMITERS = TokenSet.create(JSTokenTypes.DOT, JSTokenTypes.ELVIS);
  /**
   * Gathers the ES6 export default assignment, the TypeScript export assignment and the Flow
   * declare-export declaration under one check.
   */
  TokenSet EXPORT_ASSIGNMENTS = TokenSet.create(ES6StubElementTypes.EXPORT_DEFAULT_ASSIGNMENT, TypeScriptStubElementTypes.EXPORT_ASSIGNMENT,
                                                FlowJSStubElementTypes.DECLARE_EXPORT_DECLARATION);

  static IElementType toModuleContentType(@NotNull IElementType type) {
    if (type instanceof JSEmbeddedBlockElementType) {
      return ((JSEmbeddedBlockElementType)type).toModule();
    }
    return type;
  }
}
