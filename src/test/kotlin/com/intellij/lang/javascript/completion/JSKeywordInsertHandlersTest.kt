/*
 * Checks the insert handlers of keyword completion. Each case writes a new file, completes the
 * keyword at the given prefix with a chosen completion character and optional code style options,
 * and compares the text, where <caret> marks the caret. The result is null when nothing is
 * inserted. The cases cover constructors, return (which follows the declared return type),
 * require's spacing, if and break.
 */
package com.intellij.lang.javascript.completion

import com.intellij.lang.javascript.JSTestProject
import com.intellij.lang.javascript.completion.JSCompletionKeyword.*
import host.insertKeyword
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class JSKeywordInsertHandlersTest {
  private val project = JSTestProject()
  /**
   * The counter gives each call its own file name (f0.ts, f1.ts, ...), so cases in one test never
   * overwrite each other's file.
   */
  private var files = 0

  /**
   * The file extension defaults to "ts", and the completion character defaults to a newline.
   */
  private fun complete(text: String, prefix: String, keyword: JSCompletionKeyword, char: Char = '\n', options: Map<String, String> = emptyMap(),
                       ext: String = "ts") = insertKeyword(project.file("f${files++}.$ext", text), prefix, keyword, char, options)

  @Test
  fun `a field named constructor becomes a constructor that calls super`() {
    // B is extended, so the field "static constructor;" becomes a constructor whose body calls
    // super(). The field's ";" does not remain.
    assertEquals("class A extends B {\n  static  constructor(<caret>) {super();}\n}",
                 complete("class A extends B {\n  static constructor;\n}", "constructor", CONSTRUCTOR))
  }

  @Test
  fun `the handlers follow the return type, the code style and the place`() {
    val void = "function f(): void {\n  if (a) return;\n  ret\n}"
    // The void text holds "ret" twice, inside "return;" and as the typed prefix, and these cases
    // pass "ret@2". With a void return type no space follows return: Enter gives "return;" and a
    // space character gives "return; ".
    assertEquals("function f(): void {\n  if (a) return;\n  return;<caret>\n}", complete(void, "ret@2", RETURN))
    assertEquals("function f(): void {\n  if (a) return;\n  return; <caret>\n}", complete(void, "ret@2", RETURN, ' '))
    // With USE_SEMICOLON_AFTER_STATEMENT set to false, the semicolon is left out.
    assertEquals("function f(): void {\n  if (a) return;\n  return<caret>\n}", complete(void, "ret@2", RETURN, options = mapOf("USE_SEMICOLON_AFTER_STATEMENT" to "false")))
    // A number return type leaves "return " with the caret after the space, ready for the value.
    assertEquals("function g(): number {\n  return <caret>\n}", complete("function g(): number {\n  ret\n}", "ret", RETURN))
    // Both spacing options on give a space before the parentheses and spaces inside them.
    assertEquals("require ( <caret> )", complete("req", "req", REQUIRE, ext = "js",
                                                 options = mapOf("SPACE_BEFORE_METHOD_CALL_PARENTHESES" to "true", "SPACE_WITHIN_METHOD_CALL_PARENTHESES" to "true")))
    // a declared class gets a constructor without a body; one that extends nothing calls no super
    assertEquals("declare class D { constructor(<caret>) }", complete("declare class D { constructor }", "constructor", CONSTRUCTOR))
    // In a .js file, a class that extends nothing gets an empty constructor body with no super
    // call.
    assertEquals("class C {\n  constructor(<caret>) {}\n}", complete("class C {\n  constructor\n}", "constructor", CONSTRUCTOR, ext = "js"))
    assertEquals("if (<caret>) {}", complete("i", "i", IF))
    // BREAK at the top level gives null.
    assertEquals(null, complete("br", "br", BREAK))
  }
}
