/*
 * Checks that the JavaScript-family parser turns short sources into the expected PSI element
 * trees, and that TypeScript and TSX files get their own file types. Each test makes a file in a
 * JSTestProject with project.file, with the language following the file name's extension. The tree
 * is compared as text. Most cases go through parse, which first requires that no errors were
 * reported and then drops the outer FILE wrapper, so an expectation lists only the top-level
 * statements. The last test instead checks the reported errors and the ERROR elements left in the
 * tree.
 */
package com.intellij.lang.javascript.parsing

import com.intellij.lang.javascript.JSTestProject
import com.intellij.lang.javascript.errors
import com.intellij.lang.javascript.psi.JSFile
import com.intellij.lang.javascript.psi.JSFunction
import com.intellij.lang.javascript.tree
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.fileTypes.LanguageFileType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class JavaScriptParserTest {
  /**
   * JUnit Jupiter makes a new test class instance for each test method by default, so each test
   * gets a project of its own.
   */
  private val project = JSTestProject()

  /** The tree of a statement or two, under FILE(...), when it parses without errors. */
  private fun parse(text: String, name: String = "a.js"): String {
    val file = project.file(name, text)
    // Passing the source as the failure message shows which snippet failed. Requiring no errors
    // keeps ERROR nodes out of every tree compared through this helper.
    assertEquals(emptyList<String>(), errors(file), text)
    // removePrefix and removeSuffix only strip text that is present, so "FILE(A B)" becomes "A B".
    return tree(file.node).removePrefix("FILE(").removeSuffix(")")
  }

  @Test
  fun `a JavaScript file parses into PSI by its parser definition`() {
    // One source holds a declaration and then a call, so the file has two top-level elements.
    val file = project.file("main.js", "function add(a, b) { return a + b; }\nadd(1, 2);")
    assertTrue(file is JSFile)
    assertEquals("JavaScript", file.language.id)
    // The !! makes the test fail if the function node has no IDENTIFIER child, which shows that
    // the name token sits directly under the function node.
    assertEquals("add", (file.firstChild as JSFunction).node.findChildByType(com.intellij.lang.javascript.JSTokenTypes.IDENTIFIER)!!.text)
    // The name token checked above does not appear here, so the rendering lists element nodes and
    // leaves out tokens such as identifiers and punctuation. Each node's children go in
    // parentheses, separated by spaces.
    assertEquals("FILE(FUNCTION_DECLARATION(PARAMETER_LIST(FORMAL_PARAMETER FORMAL_PARAMETER) BLOCK_STATEMENT_EAGER(RETURN_STATEMENT(" +
                 "BINARY_EXPRESSION(REFERENCE_EXPRESSION REFERENCE_EXPRESSION)))) EXPRESSION_STATEMENT(CALL_EXPRESSION(REFERENCE_EXPRESSION " +
                 "ARGUMENT_LIST(LITERAL_EXPRESSION LITERAL_EXPRESSION))))", tree(file.node))
  }

  @Test
  fun statements() {
    // An unbraced else branch still becomes an EXPRESSION_STATEMENT, and a break with no semicolon
    // before the closing brace is a complete statement.
    assertEquals("IF_STATEMENT(REFERENCE_EXPRESSION BLOCK_STATEMENT_EAGER(BREAK_STATEMENT) EXPRESSION_STATEMENT(POSTFIX_EXPRESSION(REFERENCE_EXPRESSION)))",
                 parse("if (a) { break } else i++"))
    // A for-of loop uses the for-in element type. Its lone ';' body becomes EMPTY_STATEMENT. The
    // classic for keeps its init, condition, update and body as four children.
    assertEquals("FOR_IN_STATEMENT(VAR_STATEMENT(VARIABLE) REFERENCE_EXPRESSION EMPTY_STATEMENT) " +
                 "FOR_STATEMENT(VAR_STATEMENT(VARIABLE(LITERAL_EXPRESSION)) BINARY_EXPRESSION(REFERENCE_EXPRESSION REFERENCE_EXPRESSION) " +
                 "POSTFIX_EXPRESSION(REFERENCE_EXPRESSION) CONTINUE_STATEMENT)",
                 parse("for (const x of xs);\nfor (let i = 0; i < n; i++) continue"))
    // The default clause has no label expression, so its CASE_CLAUSE holds only the throw, while
    // case 1 holds its literal and then the return.
    assertEquals("LABELED_STATEMENT(DO_WHILE_STATEMENT(EXPRESSION_STATEMENT(CALL_EXPRESSION(REFERENCE_EXPRESSION ARGUMENT_LIST)) " +
                 "REFERENCE_EXPRESSION)) SWITCH_STATEMENT(REFERENCE_EXPRESSION CASE_CLAUSE(LITERAL_EXPRESSION RETURN_STATEMENT) CASE_CLAUSE(" +
                 "THROW_STATEMENT(NEW_EXPRESSION(REFERENCE_EXPRESSION ARGUMENT_LIST))))",
                 parse("outer: do f(); while (x)\nswitch (k) { case 1: return; default: throw new Error() }"))
    // The finally block is a bare block that follows CATCH_BLOCK. The catch parameter is a
    // FORMAL_PARAMETER inside CATCH_BLOCK.
    assertEquals("TRY_STATEMENT(BLOCK_STATEMENT_EAGER CATCH_BLOCK(FORMAL_PARAMETER BLOCK_STATEMENT_EAGER) BLOCK_STATEMENT_EAGER)",
                 parse("try {} catch (e) {} finally {}"))
    // a line break ends a statement where no semicolon stands
    assertEquals("EXPRESSION_STATEMENT(REFERENCE_EXPRESSION) EXPRESSION_STATEMENT(PREFIX_EXPRESSION(REFERENCE_EXPRESSION)) " +
                 "RETURN_STATEMENT EXPRESSION_STATEMENT(REFERENCE_EXPRESSION)", parse("a\n++b\nreturn\nc"))
  }

  /**
   * Each assertion sends a whole expression statement through parse. Operator grouping shows up as
   * the nesting of BINARY_EXPRESSION nodes.
   */
  @Test
  fun expressions() {
    // precedence and grouping: ** groups to the right, the rest to the left
    assertEquals("EXPRESSION_STATEMENT(BINARY_EXPRESSION(BINARY_EXPRESSION(REFERENCE_EXPRESSION REFERENCE_EXPRESSION) BINARY_EXPRESSION(" +
                 "REFERENCE_EXPRESSION BINARY_EXPRESSION(REFERENCE_EXPRESSION REFERENCE_EXPRESSION))))", parse("a - b + c * d ** e"))
    // shifts are joined from '>' tokens; a plain assignment's target is a definition
    assertEquals("EXPRESSION_STATEMENT(ASSIGNMENT_EXPRESSION(DEFINITION_EXPRESSION(REFERENCE_EXPRESSION) CONDITIONAL_EXPRESSION(" +
                 "BINARY_EXPRESSION(BINARY_EXPRESSION(REFERENCE_EXPRESSION LITERAL_EXPRESSION) LITERAL_EXPRESSION) REFERENCE_EXPRESSION " +
                 "ASSIGNMENT_EXPRESSION(REFERENCE_EXPRESSION LITERAL_EXPRESSION))))", parse("x = a >> 1 >>> 2 ? b : c >>= 3"))
    // This file is not checked for errors. It only serves to reach the operator token inside the
    // shift expression.
    val shifts = project.file("s.js", "a >>> b").node.findChildByType(com.intellij.lang.javascript.JSElementTypes.EXPRESSION_STATEMENT)!!
    // The !! calls fail the test if the statement has no first child or that child has no GTGTGT
    // token. So ">>>" must be a single token under the binary expression, not three '>' tokens.
    assertEquals(">>>", shifts.firstChildNode!!.findChildByType(com.intellij.lang.javascript.JSTokenTypes.GTGTGT)!!.text)
    // a '/' after an operand divides, elsewhere it starts a regular expression
    assertEquals("EXPRESSION_STATEMENT(BINARY_EXPRESSION(BINARY_EXPRESSION(REFERENCE_EXPRESSION REFERENCE_EXPRESSION) REFERENCE_EXPRESSION)) " +
                 "EXPRESSION_STATEMENT(CALL_EXPRESSION(REFERENCE_EXPRESSION(LITERAL_EXPRESSION) ARGUMENT_LIST(REFERENCE_EXPRESSION)))",
                 parse("a / b / g;\n/b+/g.test(s)"))
    // arrow functions and a parenthesized expression
    assertEquals("EXPRESSION_STATEMENT(COMMA_EXPRESSION(FUNCTION_EXPRESSION(PARAMETER_LIST(FORMAL_PARAMETER) REFERENCE_EXPRESSION) " +
                 "FUNCTION_EXPRESSION(ATTRIBUTE_LIST PARAMETER_LIST(FORMAL_PARAMETER DESTRUCTURING_PARAMETER(DESTRUCTURING_OBJECT(" +
                 "DESTRUCTURING_SHORTHANDED_PROPERTY(VARIABLE)))) BLOCK_STATEMENT_EAGER) PARENTHESIZED_EXPRESSION(REFERENCE_EXPRESSION)))",
                 parse("x => x, async (a, {b}) => {}, (c)"))
    // Optional chaining a?.b nests its qualifier as REFERENCE_EXPRESSION(REFERENCE_EXPRESSION).
    // The Kotlin escape \$ passes a literal ${d} to the parser, so the template has one
    // substitution, d.
    assertEquals("EXPRESSION_STATEMENT(CALL_EXPRESSION(INDEXED_PROPERTY_ACCESS_EXPRESSION(REFERENCE_EXPRESSION(REFERENCE_EXPRESSION) " +
                 "LITERAL_EXPRESSION) ARGUMENT_LIST(SPREAD_EXPRESSION(REFERENCE_EXPRESSION) STRING_TEMPLATE_EXPRESSION(REFERENCE_EXPRESSION) " +
                 "TAGGED_TEMPLATE_EXPRESSION(REFERENCE_EXPRESSION STRING_TEMPLATE_EXPRESSION))))",
                 parse("a?.b[0](...c, `t\${d}`, tag`x`)"))
    // import('m') and import.meta get element types of their own rather than ordinary call and
    // property access nodes.
    assertEquals("EXPRESSION_STATEMENT(NEW_EXPRESSION(REFERENCE_EXPRESSION(REFERENCE_EXPRESSION) ARGUMENT_LIST)) " +
                 "EXPRESSION_STATEMENT(IMPORT_CALL(ARGUMENT_LIST(LITERAL_EXPRESSION))) EXPRESSION_STATEMENT(META_PROPERTY)",
                 parse("new a.B(); import('m'); import.meta"))
  }

  /**
   * Array holes and trailing commas, and object literal members.
   */
  @Test
  fun `array and object literals`() {
    // a hole is an empty expression; a last comma adds none
    assertEquals("EXPRESSION_STATEMENT(ARRAY_LITERAL_EXPRESSION(LITERAL_EXPRESSION EMPTY_EXPRESSION LITERAL_EXPRESSION))", parse("[1, , 2, ]"))
    // With nothing before it, the only comma still closes one hole, so "[,]" has one
    // EMPTY_EXPRESSION, matching an array of length one.
    assertEquals("EXPRESSION_STATEMENT(ARRAY_LITERAL_EXPRESSION(EMPTY_EXPRESSION))", parse("[,]"))
    // The parentheses keep '{' from starting a block. "get: 1" is a plain PROPERTY because a colon
    // follows the name, but "get x() {}" is an accessor FUNCTION_PROPERTY. Only the async method
    // carries an ATTRIBUTE_LIST.
    assertEquals("EXPRESSION_STATEMENT(PARENTHESIZED_EXPRESSION(OBJECT_LITERAL_EXPRESSION(PROPERTY PROPERTY(LITERAL_EXPRESSION) " +
                 "PROPERTY(COMPUTED_NAME(REFERENCE_EXPRESSION) LITERAL_EXPRESSION) FUNCTION_PROPERTY(PARAMETER_LIST BLOCK_STATEMENT_EAGER) " +
                 "FUNCTION_PROPERTY(ATTRIBUTE_LIST PARAMETER_LIST BLOCK_STATEMENT_EAGER) SPREAD_EXPRESSION(REFERENCE_EXPRESSION))))",
                 parse("({ a, get: 1, [k]: 2, get x() {}, async m() {}, ...o })"))
  }

  @Test
  fun `functions, classes and destructuring`() {
    // The default value in "a = 1" nests under the VARIABLE. The rest element "...d" is
    // DESTRUCTURING_ARRAY_REST, while the object rest "...e" is DESTRUCTURING_PROPERTY(VARIABLE).
    // The initializer o follows the pattern inside DESTRUCTURING_ELEMENT.
    assertEquals("VAR_STATEMENT(DESTRUCTURING_ELEMENT(DESTRUCTURING_OBJECT(DESTRUCTURING_SHORTHANDED_PROPERTY(VARIABLE(LITERAL_EXPRESSION)) " +
                 "DESTRUCTURING_PROPERTY(DESTRUCTURING_ARRAY(VARIABLE DESTRUCTURING_ARRAY_REST(VARIABLE))) DESTRUCTURING_PROPERTY(VARIABLE)) " +
                 "REFERENCE_EXPRESSION))", parse("const { a = 1, b: [c, ...d], ...e } = o;"))
    // The static field and the static async generator carry an ATTRIBUTE_LIST. The private #p
    // field, the constructor and the getter carry none. Members ending in ';' are
    // FIELD_STATEMENTs.
    assertEquals("CLASS(ES6_EXTENDS_LIST(REFERENCE_EXPRESSION) FIELD_STATEMENT(ATTRIBUTE_LIST FIELD(LITERAL_EXPRESSION)) " +
                 "FIELD_STATEMENT(FIELD) FUNCTION_DECLARATION(PARAMETER_LIST(FORMAL_PARAMETER) BLOCK_STATEMENT_EAGER) " +
                 "FUNCTION_DECLARATION(PARAMETER_LIST BLOCK_STATEMENT_EAGER) FUNCTION_DECLARATION(ATTRIBUTE_LIST PARAMETER_LIST BLOCK_STATEMENT_EAGER))",
                 parse("class A extends B { static n = 1; #p; constructor(x) {} get v() {} static async *gen() {} }"))
    // The exported generator gets an ATTRIBUTE_LIST and its rest parameter is a plain
    // FORMAL_PARAMETER. The decorator call lands inside the class's ATTRIBUTE_LIST as
    // ES6_DECORATOR.
    assertEquals("FUNCTION_DECLARATION(ATTRIBUTE_LIST PARAMETER_LIST(FORMAL_PARAMETER) BLOCK_STATEMENT_EAGER(EXPRESSION_STATEMENT(" +
                 "YIELD_EXPRESSION(REFERENCE_EXPRESSION)))) CLASS(ATTRIBUTE_LIST(ES6_DECORATOR(CALL_EXPRESSION(REFERENCE_EXPRESSION ARGUMENT_LIST))))",
                 parse("export function* g(...rest) { yield x }\n@dec() class K {}"))
  }

  @Test
  fun `async methods and function expressions on their own line, async generators in literals, and async before a line break as a name`() {
    // The children shared by an async method or async generator: modifiers, parameters and body.
    val method = "ATTRIBUTE_LIST PARAMETER_LIST BLOCK_STATEMENT_EAGER"
    // In the class, "async" followed by a line break becomes a field named async
    // (FIELD_STATEMENT(FIELD)), and "*h() {}" is a separate generator method without an
    // ATTRIBUTE_LIST. Without the break, "async *g" stays one method, in a class or in an object
    // literal.
    assertEquals("CLASS(FUNCTION_DECLARATION($method) FUNCTION_DECLARATION($method) FIELD_STATEMENT(FIELD) FUNCTION_DECLARATION(" +
                 "PARAMETER_LIST BLOCK_STATEMENT_EAGER)) VAR_STATEMENT(VARIABLE(OBJECT_LITERAL_EXPRESSION(FUNCTION_PROPERTY($method))))",
                 parse("class A {\n  async m() {}\n  async *g() {}\n  async\n  *h() {}\n}\nconst o = { async *g() {} };"))
    // A line break between "run(" and "async function" keeps an async function expression. A break
    // after "const k = async" makes async a plain reference, and "function g() {}" becomes its own
    // declaration without modifiers.
    assertEquals("EXPRESSION_STATEMENT(CALL_EXPRESSION(REFERENCE_EXPRESSION ARGUMENT_LIST(FUNCTION_EXPRESSION(ATTRIBUTE_LIST PARAMETER_LIST " +
                 "BLOCK_STATEMENT_EAGER)))) VAR_STATEMENT(VARIABLE(REFERENCE_EXPRESSION)) FUNCTION_DECLARATION(PARAMETER_LIST BLOCK_STATEMENT_EAGER)",
                 parse("run(\n  async function () {});\nconst k = async\nfunction g() {}"), "an async function expression on its own line")
  }

  @Test
  fun `imports and exports`() {
    // The namespace import "* as ns" renders as IMPORTED_BINDING, just like a default import. A
    // side-effect import has only its FROM_CLAUSE.
    assertEquals("IMPORT_DECLARATION(IMPORTED_BINDING NAMED_IMPORTS(IMPORT_SPECIFIER IMPORT_SPECIFIER) FROM_CLAUSE) " +
                 "IMPORT_DECLARATION(IMPORTED_BINDING FROM_CLAUSE) IMPORT_DECLARATION(FROM_CLAUSE)",
                 parse("import a, { b, c as d } from 'm';\nimport * as ns from \"n\";\nimport 'side';"))
    // "export default class {}" renders as a CLASS with an ATTRIBUTE_LIST, while exporting an
    // expression by default gives EXPORT_DEFAULT_ASSIGNMENT around it.
    assertEquals("EXPORT_DECLARATION(EXPORT_SPECIFIER EXPORT_SPECIFIER FROM_CLAUSE) EXPORT_DECLARATION(FROM_CLAUSE) " +
                 "CLASS(ATTRIBUTE_LIST) EXPORT_DEFAULT_ASSIGNMENT(BINARY_EXPRESSION(LITERAL_EXPRESSION LITERAL_EXPRESSION))",
                 parse("export { a, b as c } from 'm'; export * from 'n';\nexport default class {}\nexport default 1 + 2;"))
  }

  @Test
  fun jsx() {
    // The name "a.jsx" enables JSX. A spread attribute becomes
    // EMBEDDED_EXPRESSION(SPREAD_EXPRESSION), the self-closing br is a bare XML_TAG, and the
    // fragment holding an entity is XML_TAG(XML_TEXT).
    assertEquals("EXPRESSION_STATEMENT(JSX_XML_LITERAL_EXPRESSION(XML_TAG(XML_ATTRIBUTE(XML_ATTRIBUTE_VALUE) XML_ATTRIBUTE(EMBEDDED_EXPRESSION(" +
                 "REFERENCE_EXPRESSION)) EMBEDDED_EXPRESSION(SPREAD_EXPRESSION(REFERENCE_EXPRESSION)) XML_TEXT EMBEDDED_EXPRESSION(" +
                 "REFERENCE_EXPRESSION) XML_TAG XML_TAG(XML_TEXT))))",
                 parse("<div id=\"a\" on={f} {...p}>Hi {name}<br/><>&amp;</></div>", "a.jsx"))
    // '<' after an operand compares
    assertEquals("EXPRESSION_STATEMENT(BINARY_EXPRESSION(BINARY_EXPRESSION(REFERENCE_EXPRESSION REFERENCE_EXPRESSION) REFERENCE_EXPRESSION))",
                 parse("a < b > c", "b.jsx"))
  }

  @Test
  fun `TypeScript and TSX files have their file types and parse as JavaScript files`() {
    // Both pairs use the same text for name and description, and they are destructured from each
    // Triple on every pass.
    for ((name, type, description) in listOf(Triple("a.ts", "TypeScript", "TypeScript"), Triple("b.tsx", "TypeScript JSX", "TypeScript JSX"))) {
      val file = project.file(name, "let x: number = 1;")
      // The cast fails the test if the file type found for the virtual file is not a
      // LanguageFileType.
      val fileType = FileTypeManager.getInstance().getFileTypeByFile(file.virtualFile) as LanguageFileType
      // Comparing the values as one list reports all of them on a mismatch. For "b.tsx" the
      // expected values are "TypeScript JSX", "TypeScript JSX", "tsx" and "TypeScript JSX", so the
      // language id equals the file type name.
      assertEquals(listOf(type, description, name.substringAfter('.'), type), listOf(fileType.name, fileType.description, fileType.defaultExtension, file.language.id))
      assertTrue(file is JSFile)
      // This goes through tree directly, without the error check in parse. The annotation "number"
      // is SINGLE_TYPE(REFERENCE_EXPRESSION) and sits before the initializer.
      assertEquals("FILE(VAR_STATEMENT(TYPESCRIPT_VARIABLE(SINGLE_TYPE(REFERENCE_EXPRESSION) LITERAL_EXPRESSION)))", tree(file.node))
    }
  }

  @Test
  fun `TypeScript declarations`() {
    // The default "T = U" appears as TYPE_PARAMETER(SINGLE_TYPE). readonly and '?' add no element
    // to PROPERTY_SIGNATURE. void is a bare SINGLE_TYPE. The index signature holds its key type
    // and value type, and the call signature "(): I" has an empty parameter list.
    assertEquals("TYPESCRIPT_INTERFACE(ATTRIBUTE_LIST TYPE_PARAMETER_LIST(TYPE_PARAMETER(SINGLE_TYPE(REFERENCE_EXPRESSION))) EXTENDS_LIST(" +
                 "EXTENDS_LIST_MEMBER(REFERENCE_EXPRESSION TYPE_ARGUMENT_LIST(SINGLE_TYPE(REFERENCE_EXPRESSION)))) PROPERTY_SIGNATURE(" +
                 "SINGLE_TYPE(REFERENCE_EXPRESSION)) FUNCTION_SIGNATURE(TYPESCRIPT_PARAMETER_LIST(TYPESCRIPT_PARAMETER(SINGLE_TYPE(" +
                 "REFERENCE_EXPRESSION))) SINGLE_TYPE) INDEX_SIGNATURE(SINGLE_TYPE(REFERENCE_EXPRESSION) SINGLE_TYPE(REFERENCE_EXPRESSION)) " +
                 "CALL_SIGNATURE(TYPESCRIPT_PARAMETER_LIST SINGLE_TYPE(REFERENCE_EXPRESSION)))",
                 parse("export interface I<T = U> extends B<T> { readonly a?: string; m(x: T): void; [k: string]: any; (): I }", "a.ts"))
    // Only "B = A + 1" gets an initializer child. The dotted namespace N.M is one
    // TYPESCRIPT_MODULE. The function inside "declare module" has no body. The union holds a
    // literal type, an array type and a parenthesized function type.
    assertEquals("TYPESCRIPT_ENUM(TYPESCRIPT_ENUM_FIELD TYPESCRIPT_ENUM_FIELD(BINARY_EXPRESSION(REFERENCE_EXPRESSION LITERAL_EXPRESSION))) " +
                 "TYPESCRIPT_MODULE(VAR_STATEMENT(ATTRIBUTE_LIST TYPESCRIPT_VARIABLE(LITERAL_EXPRESSION))) TYPESCRIPT_MODULE(ATTRIBUTE_LIST " +
                 "TYPESCRIPT_FUNCTION(ATTRIBUTE_LIST TYPESCRIPT_PARAMETER_LIST SINGLE_TYPE(REFERENCE_EXPRESSION))) TYPESCRIPT_TYPE_ALIAS(" +
                 "TYPE_PARAMETER_LIST(TYPE_PARAMETER) UNION_OR_INTERSECTION_TYPE(LITERAL_TYPE ARRAY_TYPE(SINGLE_TYPE(REFERENCE_EXPRESSION)) " +
                 "PARENTHESIZED_TYPE(FUNCTION_TYPE(TYPESCRIPT_PARAMETER_LIST(TYPESCRIPT_PARAMETER(SINGLE_TYPE(REFERENCE_EXPRESSION))) SINGLE_TYPE))))",
                 parse("const enum E { A, B = A + 1 }\nnamespace N.M { export const x = 1 }\ndeclare module \"m\" { export function f(): string }\n" +
                       "type T<X> = 'a' | X[] | ((x: X) => void);", "b.ts"))
    // "import fs = require(...)" is TYPESCRIPT_IMPORT_STATEMENT. The parameter property "public y"
    // carries its modifier in an ATTRIBUTE_LIST inside the parameter. The abstract method has no
    // body, and "export = C" is EXPORT_ASSIGNMENT.
    assertEquals("IMPORT_DECLARATION(NAMED_IMPORTS(IMPORT_SPECIFIER) FROM_CLAUSE) TYPESCRIPT_IMPORT_STATEMENT(EXTERNAL_MODULE_REFERENCE) " +
                 "TYPESCRIPT_CLASS(ATTRIBUTE_LIST TYPE_PARAMETER_LIST(TYPE_PARAMETER) IMPLEMENTS_LIST(EXTENDS_LIST_MEMBER(REFERENCE_EXPRESSION)) " +
                 "FIELD_STATEMENT(ATTRIBUTE_LIST TYPESCRIPT_FIELD(SINGLE_TYPE(REFERENCE_EXPRESSION))) TYPESCRIPT_FUNCTION(TYPESCRIPT_PARAMETER_LIST(" +
                 "TYPESCRIPT_PARAMETER(ATTRIBUTE_LIST SINGLE_TYPE(REFERENCE_EXPRESSION))) BLOCK_STATEMENT_EAGER) TYPESCRIPT_FUNCTION(ATTRIBUTE_LIST TYPESCRIPT_PARAMETER_LIST " +
                 "SINGLE_TYPE)) EXPORT_ASSIGNMENT(REFERENCE_EXPRESSION)",
                 parse("import type { A } from './a';\nimport fs = require('fs');\n" +
                       "abstract class C<T> implements I { private x!: T; constructor(public y: T) {} abstract m(): void; }\nexport = C;", "c.ts"))
  }

  @Test
  fun `TypeScript types and expressions`() {
    // keyof becomes TYPE_OPERATOR inside MAPPED_TYPE_PARAMETER. "T[K]" is INDEXED_ACCESS_TYPE.
    // "infer U" is INFER_TYPE wrapping a TYPE_PARAMETER, inside a parenthesized array type.
    assertEquals("TYPESCRIPT_TYPE_ALIAS(MAPPED_TYPE(MAPPED_TYPE_PARAMETER(TYPE_OPERATOR(SINGLE_TYPE(REFERENCE_EXPRESSION))) " +
                 "INDEXED_ACCESS_TYPE(SINGLE_TYPE(REFERENCE_EXPRESSION) SINGLE_TYPE(REFERENCE_EXPRESSION)))) TYPESCRIPT_TYPE_ALIAS(TYPE_PARAMETER_LIST(" +
                 "TYPE_PARAMETER) CONDITIONAL_TYPE(SINGLE_TYPE(REFERENCE_EXPRESSION) ARRAY_TYPE(PARENTHESIZED_TYPE(INFER_TYPE(TYPE_PARAMETER))) " +
                 "SINGLE_TYPE(REFERENCE_EXPRESSION) SINGLE_TYPE(REFERENCE_EXPRESSION)))",
                 parse("type M = { readonly [K in keyof T]?: T[K] };\ntype E<T> = T extends (infer U)[] ? U : never;", "d.ts"))
    // type arguments of a call, beside a comparison; as, satisfies and !
    assertEquals("EXPRESSION_STATEMENT(CALL_EXPRESSION(REFERENCE_EXPRESSION TYPE_ARGUMENT_LIST(SINGLE_TYPE(REFERENCE_EXPRESSION(" +
                 "REFERENCE_EXPRESSION)) SINGLE_TYPE(REFERENCE_EXPRESSION TYPE_ARGUMENT_LIST(SINGLE_TYPE(REFERENCE_EXPRESSION)))) ARGUMENT_LIST)) " +
                 "EXPRESSION_STATEMENT(BINARY_EXPRESSION(BINARY_EXPRESSION(REFERENCE_EXPRESSION REFERENCE_EXPRESSION) REFERENCE_EXPRESSION)) " +
                 "EXPRESSION_STATEMENT(TYPE_AS_EXPRESSION(TYPESCRIPT_SATISFIES_EXPRESSION(TYPESCRIPT_NOT_NULL_EXPRESSION(REFERENCE_EXPRESSION) " +
                 "SINGLE_TYPE(REFERENCE_EXPRESSION))))",
                 parse("f<a.B, C<D>>();\na < b > c;\nx! satisfies T as const;", "e.ts"))
    // In .tsx, the trailing comma in "<T,>" makes this a generic arrow function rather than a tag.
    // The JSX body's tag "List<T>" keeps its type argument under XML_JS_GENERIC_ARG_SCRIPT.
    assertEquals("VAR_STATEMENT(TYPESCRIPT_VARIABLE(TYPESCRIPT_FUNCTION_EXPRESSION(TYPE_PARAMETER_LIST(TYPE_PARAMETER) TYPESCRIPT_PARAMETER_LIST(" +
                 "TYPESCRIPT_PARAMETER(SINGLE_TYPE(REFERENCE_EXPRESSION))) JSX_XML_LITERAL_EXPRESSION(XML_TAG(XML_JS_GENERIC_ARG_SCRIPT(" +
                 "TYPE_ARGUMENT_LIST(SINGLE_TYPE(REFERENCE_EXPRESSION))))))))",
                 parse("const f = <T,>(x: T) => <List<T> />;", "f.tsx"))
  }

  @Test
  fun `a syntax error is an error element and the rest of the file still parses`() {
    // Each error is reported as "offset: message", with the offset counted from the start of the
    // file.
    val file = project.file("e.js", "let a = ;\nfoo(1, 2;\nfunction f() { return 1 }")
    // In "let a = ;" the ';' is at offset 8. The first line with its newline takes 10 characters,
    // so "foo(1, 2;" starts at 10 and its ';' is at 18.
    assertEquals(listOf("8: Expression expected", "18: ')' expected"), errors(file))
    // Each ERROR sits where the missing piece belongs, inside VARIABLE and inside ARGUMENT_LIST.
    // The function after them parses as if the errors were absent.
    assertEquals("FILE(VAR_STATEMENT(VARIABLE(ERROR)) EXPRESSION_STATEMENT(CALL_EXPRESSION(REFERENCE_EXPRESSION ARGUMENT_LIST(" +
                 "LITERAL_EXPRESSION LITERAL_EXPRESSION ERROR))) FUNCTION_DECLARATION(PARAMETER_LIST BLOCK_STATEMENT_EAGER(RETURN_STATEMENT(" +
                 "LITERAL_EXPRESSION))))", tree(file.node))
  }
}
