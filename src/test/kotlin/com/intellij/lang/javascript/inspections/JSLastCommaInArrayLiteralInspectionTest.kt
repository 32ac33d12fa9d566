package com.intellij.lang.javascript.inspections

import com.intellij.lang.javascript.JSTestProject
import com.intellij.openapi.fileEditor.FileDocumentManager
import host.inspect
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class JSLastCommaInArrayLiteralInspectionTest {
  private val project = JSTestProject()

  /** The offsets of the problems the profile's inspection finds, then the text after the first problem's fix. */
  private fun check(name: String, text: String): Pair<List<Int>, String> {
    val file = project.file(name, text)
    val problems = inspect(file, "JSLastCommaInArrayLiteral")
    // Only the first fix of the first problem is applied.
    problems.firstOrNull()?.let { it.fixes!![0].applyFix(project.project, it) }
    // Read from the document, which holds the text after the fix.
    return problems.map { it.psiElement!!.textOffset } to FileDocumentManager.getInstance().getDocument(file.virtualFile)!!.text
  }

  @Test
  fun `the profile's inspection reports a trailing comma and its fix removes it`() {
    // 13 is the offset of the comma after 2.
    assertEquals(listOf(13) to "var a = [1, 2];", check("a.js", "var a = [1, 2,];"))
    assertEquals(emptyList<Int>() to "var b = [1, 2];", check("b.js", "var b = [1, 2];"))
  }

  @Test
  fun `TypeScript, a unary minus, comments and an empty slot`() {
    assertEquals(emptyList<Int>() to "let a = [1,];", check("a.ts", "let a = [1,];"))
    assertEquals(emptyList<Int>() to "x = -[1,];", check("c.js", "x = -[1,];"))
    // the comma before a comment and a line break is found; an inner array is reported too
    assertEquals(listOf(12, 7) to "x = [[1,], 2 /* c */\n];", check("d.js", "x = [[1,], 2, /* c */\n];"))
    // an empty slot before the comma is filled first
    assertEquals(listOf(7) to "x = [1,undefined];", check("e.js", "x = [1,,];"))
  }
}
