/*
 * Declares the shared JavaScript stub element types as constants, each fetched once from
 * JavaScriptStubElementTypeFactory by a string key equal to the field's own name. All fields are
 * initialized in declaration order the first time any of them is read, so the first factory call
 * happens inside a non-cancellable section. Callers compare PSI nodes against these constants.
 * Changing a key string changes which type a constant holds, while renaming a field alone does
 * not.
 */
package com.intellij.lang.javascript

import com.intellij.openapi.progress.Cancellation
import com.intellij.psi.tree.IElementType

object BasicJavaScriptStubElementTypes {
  /**
   * JvmField exposes each constant as a plain static field, so Java callers read it directly
   * instead of through a getter; the same applies to every field below.
   */
  @JvmField
  val FUNCTION_DECLARATION: IElementType = Cancellation.forceNonCancellableSectionInClassInitializer {
    JavaScriptStubElementTypeFactory.getElementType("FUNCTION_DECLARATION")
  }

  /**
   * Every lookup from here on runs outside that guard, in the same class initializer, strictly in
   * the order the fields appear.
   */
  @JvmField
  val PARAMETER_LIST: IElementType = JavaScriptStubElementTypeFactory.getElementType("PARAMETER_LIST")

  @JvmField
  val FORMAL_PARAMETER: IElementType = JavaScriptStubElementTypeFactory.getElementType("FORMAL_PARAMETER")

  @JvmField
  val VARIABLE: IElementType = JavaScriptStubElementTypeFactory.getElementType("VARIABLE")

  @JvmField
  val ATTRIBUTE: IElementType = JavaScriptStubElementTypeFactory.getElementType("ATTRIBUTE")

  @JvmField
  val ATTRIBUTE_NAME_VALUE_PAIR: IElementType = JavaScriptStubElementTypeFactory.getElementType("ATTRIBUTE_NAME_VALUE_PAIR")

  @JvmField
  val ATTRIBUTE_LIST: IElementType = JavaScriptStubElementTypeFactory.getElementType("ATTRIBUTE_LIST")

  @JvmField
  val PACKAGE_STATEMENT: IElementType = JavaScriptStubElementTypeFactory.getElementType("PACKAGE_STATEMENT")

  @JvmField
  val IMPORT_STATEMENT: IElementType = JavaScriptStubElementTypeFactory.getElementType("IMPORT_STATEMENT")

  @JvmField
  val EXTENDS_LIST: IElementType = JavaScriptStubElementTypeFactory.getElementType("EXTENDS_LIST")

  @JvmField
  val EXTENDS_LIST_MEMBER: IElementType = JavaScriptStubElementTypeFactory.getElementType("EXTENDS_LIST_MEMBER")

  @JvmField
  val ES6_EXTENDS_LIST: IElementType = JavaScriptStubElementTypeFactory.getElementType("ES6_EXTENDS_LIST")


  @JvmField
  val IMPLEMENTS_LIST: IElementType = JavaScriptStubElementTypeFactory.getElementType("IMPLEMENTS_LIST")

  /**
   * Key strings have no compile-time check against the factory, so a misspelled key still compiles
   * and can only show up when this object is first initialized.
   */
  @JvmField
  val TYPESCRIPT_CLASS: IElementType = JavaScriptStubElementTypeFactory.getElementType("TYPESCRIPT_CLASS")

  @JvmField
  val TYPESCRIPT_CLASS_EXPRESSION: IElementType = JavaScriptStubElementTypeFactory.getElementType("TYPESCRIPT_CLASS_EXPRESSION")

  @JvmField
  val TYPESCRIPT_INTERFACE: IElementType = JavaScriptStubElementTypeFactory.getElementType("TYPESCRIPT_INTERFACE")

  @JvmField
  val TYPESCRIPT_ENUM: IElementType = JavaScriptStubElementTypeFactory.getElementType("TYPESCRIPT_ENUM")

  @JvmField
  val TYPESCRIPT_TYPE_ALIAS: IElementType = JavaScriptStubElementTypeFactory.getElementType("TYPESCRIPT_TYPE_ALIAS")

  @JvmField
  val TYPESCRIPT_MODULE: IElementType = JavaScriptStubElementTypeFactory.getElementType("TYPESCRIPT_MODULE")

  @JvmField
  val CALL_SIGNATURE: IElementType = JavaScriptStubElementTypeFactory.getElementType("CALL_SIGNATURE")

  @JvmField
  val TYPESCRIPT_FUNCTION: IElementType = JavaScriptStubElementTypeFactory.getElementType("TYPESCRIPT_FUNCTION")

  @JvmField
  val TYPESCRIPT_FUNCTION_EXPRESSION: IElementType = JavaScriptStubElementTypeFactory.getElementType("TYPESCRIPT_FUNCTION_EXPRESSION")

  @JvmField
  val TYPESCRIPT_FUNCTION_PROPERTY: IElementType = JavaScriptStubElementTypeFactory.getElementType("TYPESCRIPT_FUNCTION_PROPERTY")

  @JvmField
  val ES6_DECORATOR: IElementType = JavaScriptStubElementTypeFactory.getElementType("ES6_DECORATOR")

  @JvmField
  val TYPESCRIPT_NEW_EXPRESSION: IElementType = JavaScriptStubElementTypeFactory.getElementType("TYPESCRIPT_NEW_EXPRESSION")

  @JvmField
  val VAR_STATEMENT: IElementType = JavaScriptStubElementTypeFactory.getElementType("VAR_STATEMENT")

  @JvmField
  val FUNCTION_EXPRESSION: IElementType = JavaScriptStubElementTypeFactory.getElementType("FUNCTION_EXPRESSION")

  /**
   * Reading any single constant, such as PROPERTY, initializes the whole object, so every lookup
   * in this file has run before that first read returns.
   */
  @JvmField
  val PROPERTY: IElementType = JavaScriptStubElementTypeFactory.getElementType("PROPERTY")

  @JvmField
  val DEFINITION_EXPRESSION: IElementType = JavaScriptStubElementTypeFactory.getElementType("DEFINITION_EXPRESSION")

  @JvmField
  val LITERAL_EXPRESSION: IElementType = JavaScriptStubElementTypeFactory.getElementType("LITERAL_EXPRESSION")

  @JvmField
  val STRING_TEMPLATE_EXPRESSION: IElementType = JavaScriptStubElementTypeFactory.getElementType("STRING_TEMPLATE_EXPRESSION")

  @JvmField
  val DOC_COMMENT: IElementType = JavaScriptStubElementTypeFactory.getElementType("DOC_COMMENT")

  @JvmField
  val CALL_EXPRESSION: IElementType = JavaScriptStubElementTypeFactory.getElementType("CALL_EXPRESSION")

  @JvmField
  val NEW_EXPRESSION: IElementType = JavaScriptStubElementTypeFactory.getElementType("NEW_EXPRESSION")

  @JvmField
  val OBJECT_LITERAL_EXPRESSION: IElementType = JavaScriptStubElementTypeFactory.getElementType("OBJECT_LITERAL_EXPRESSION")

  @JvmField
  val ARRAY_LITERAL_EXPRESSION: IElementType = JavaScriptStubElementTypeFactory.getElementType("ARRAY_LITERAL_EXPRESSION")

  @JvmField
  val ASSIGNMENT_EXPRESSION: IElementType = JavaScriptStubElementTypeFactory.getElementType("ASSIGNMENT_EXPRESSION")

  @JvmField
  val RETURN_STATEMENT: IElementType = JavaScriptStubElementTypeFactory.getElementType("RETURN_STATEMENT")

  /**
   * The DESTRUCTURING_ keys cover the element, object and array patterns, the array rest, plain
   * and shorthand properties, and, further below, DESTRUCTURING_PARAMETER.
   */
  @JvmField
  val DESTRUCTURING_ELEMENT: IElementType = JavaScriptStubElementTypeFactory.getElementType("DESTRUCTURING_ELEMENT")

  @JvmField
  val DESTRUCTURING_OBJECT: IElementType = JavaScriptStubElementTypeFactory.getElementType("DESTRUCTURING_OBJECT")

  @JvmField
  val DESTRUCTURING_ARRAY: IElementType = JavaScriptStubElementTypeFactory.getElementType("DESTRUCTURING_ARRAY")

  @JvmField
  val DESTRUCTURING_ARRAY_REST: IElementType = JavaScriptStubElementTypeFactory.getElementType("DESTRUCTURING_ARRAY_REST")

  @JvmField
  val DESTRUCTURING_PROPERTY: IElementType = JavaScriptStubElementTypeFactory.getElementType("DESTRUCTURING_PROPERTY")

  @JvmField
  val DESTRUCTURING_SHORTHANDED_PROPERTY: IElementType = JavaScriptStubElementTypeFactory.getElementType("DESTRUCTURING_SHORTHANDED_PROPERTY")

  @JvmField
  val SPREAD_EXPRESSION: IElementType = JavaScriptStubElementTypeFactory.getElementType("SPREAD_EXPRESSION")

  @JvmField
  val TYPE_AS_EXPRESSION: IElementType = JavaScriptStubElementTypeFactory.getElementType("TYPE_AS_EXPRESSION")

  @JvmField
  val DESTRUCTURING_PARAMETER: IElementType = JavaScriptStubElementTypeFactory.getElementType("DESTRUCTURING_PARAMETER")

  /**
   * The embedded-content keys come in two sets of five, a plain set and a MOD_ set, each with a
   * base, TS, TSX, ES6 and Flow variant; the two sets match one to one by suffix.
   */
  @JvmField
  val EMBEDDED_CONTENT: IElementType = JavaScriptStubElementTypeFactory.getElementType("EMBEDDED_CONTENT")

  @JvmField
  val TS_EMBEDDED_CONTENT: IElementType = JavaScriptStubElementTypeFactory.getElementType("TS_EMBEDDED_CONTENT")

  @JvmField
  val TSX_EMBEDDED_CONTENT: IElementType = JavaScriptStubElementTypeFactory.getElementType("TSX_EMBEDDED_CONTENT")

  @JvmField
  val ES6_EMBEDDED_CONTENT: IElementType = JavaScriptStubElementTypeFactory.getElementType("ES6_EMBEDDED_CONTENT")

  @JvmField
  val FLOW_EMBEDDED_CONTENT: IElementType = JavaScriptStubElementTypeFactory.getElementType("FLOW_EMBEDDED_CONTENT")

  /**
   * MOD_EMBEDDED_CONTENT starts the second set, which keeps the same order as the first.
   */
  @JvmField
  val MOD_EMBEDDED_CONTENT: IElementType = JavaScriptStubElementTypeFactory.getElementType("MOD_EMBEDDED_CONTENT")

  @JvmField
  val MOD_TS_EMBEDDED_CONTENT: IElementType = JavaScriptStubElementTypeFactory.getElementType("MOD_TS_EMBEDDED_CONTENT")

  @JvmField
  val MOD_TSX_EMBEDDED_CONTENT: IElementType = JavaScriptStubElementTypeFactory.getElementType("MOD_TSX_EMBEDDED_CONTENT")

  @JvmField
  val MOD_ES6_EMBEDDED_CONTENT: IElementType = JavaScriptStubElementTypeFactory.getElementType("MOD_ES6_EMBEDDED_CONTENT")

  @JvmField
  val MOD_FLOW_EMBEDDED_CONTENT: IElementType = JavaScriptStubElementTypeFactory.getElementType("MOD_FLOW_EMBEDDED_CONTENT")

  /**
   * EMBEDDED_EXPRESSION and EMPTY_EXPRESSION follow the embedded-content sets but are not part of
   * them.
   */
  @JvmField
  val EMBEDDED_EXPRESSION: IElementType = JavaScriptStubElementTypeFactory.getElementType("EMBEDDED_EXPRESSION")

  @JvmField
  val EMPTY_EXPRESSION: IElementType = JavaScriptStubElementTypeFactory.getElementType("EMPTY_EXPRESSION")

  /**
   * FUNCTION_PROPERTY is looked up under its own key, separate from TYPESCRIPT_FUNCTION_PROPERTY
   * above.
   */
  @JvmField
  val FUNCTION_PROPERTY: IElementType = JavaScriptStubElementTypeFactory.getElementType("FUNCTION_PROPERTY")


  /**
   * The three XML_ keys close the list. Like the rest, they are resolved eagerly when the object
   * is initialized, not when each field is first used.
   */
  @JvmField
  val XML_JS_SCRIPT: IElementType = JavaScriptStubElementTypeFactory.getElementType("XML_JS_SCRIPT")

  @JvmField
  val XML_JS_GENERIC_ARG_SCRIPT: IElementType = JavaScriptStubElementTypeFactory.getElementType("XML_JS_GENERIC_ARG_SCRIPT")

  /**
   * XML_ATTRIBUTE is the last lookup, so the object's initialization ends once it completes.
   */
  @JvmField
  val XML_ATTRIBUTE: IElementType = JavaScriptStubElementTypeFactory.getElementType("XML_ATTRIBUTE")
}
