/*
 * Checks that JSEvaluationCache.getElementType hands back the same result object, compared by
 * reference, until an edit invalidates it, first with local evaluation in a JSX file and then with
 * types from the TypeScript service. The helper last finds the PSI element that spans exactly the
 * last occurrence of a text. Each test asks twice to show the cache hit, makes an edit and asks
 * again. In the JSX file, typing a tag start does not drop the cached result.
 */
package com.intellij.lang.javascript.psi.resolve

import com.intellij.lang.javascript.JSTestProject
import com.intellij.lang.javascript.psi.types.JSTypeBaseImpl
import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings
import com.intellij.lang.typescript.compiler.languageService.TypeScriptLanguageServiceUtil
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import host.startService
import java.nio.file.Path

class JSEvaluationCacheTest {
  private val p = JSTestProject()

  /**
   * Taking the last occurrence picks uses over declarations. In the file below, "b" finds the
   * argument in "f(b, ...)". The !! fails the test when no element covers exactly that range.
   */
  private fun last(file: PsiFile, text: String) = file.text.lastIndexOf(text).let { TypeScriptPsiUtil.getPsiElementByRange(file, TextRange(it, it + text.length))!! }

  @Test
  fun `E7 the type of an expression is cached until the tolerant tracker moves`() {
    val file = p.file("a.jsx", "class K {}\nconst a = 1;\nconst b = (a);\nconst k = new K();\nlet p = q, q = p;\nf(b, k, p, \"x\");\n")
    val document = FileDocumentManager.getInstance().getDocument(file.virtualFile)!!
    val context = JSEvaluateContext(file, false)
    // Joins the presentable text of every result with ", ". An element with no results gives "".
    fun type(text: String) = JSEvaluationCache.getElementType(last(file, text), context)!!.getResults()
      .joinToString { it.getType()!!.getTypeText(JSTypeBaseImpl.TypeTextFormat.PRESENTABLE) }
    // "b" yields "1" through the parentheses around a, and "k" yields the class K.
    assertEquals(listOf("1", "K", "", "\"x\""), listOf("b", "k", "p", "\"x\"").map(::type), "p needs itself: no type")
    val b = last(file, "b")
    val first = JSEvaluationCache.getElementType(b, context)
    assertSame(first, JSEvaluationCache.getElementType(b, context))
    // The text is inserted right after the comma in "f(b, k", giving "f(b,<d k".
    document.insertString(file.text.indexOf(", k") + 1, "<d")
    assertSame(first, JSEvaluationCache.getElementType(b, context), "typing a tag start in JSX keeps it")
    // Inserts ";" before the final newline, an edit away from any tag start.
    document.insertString(document.textLength - 1, ";")
    assertNotSame(first, JSEvaluationCache.getElementType(b, context))
    assertEquals("1", JSEvaluationCache.getTypeFromEvaluator(b)!!.getTypeText(JSTypeBaseImpl.TypeTextFormat.PRESENTABLE))
  }

  @Test
  fun `E7 with the service's types a second ask is cached, opening a file keeps it, an edit drops it`() {
    TypeScriptLanguageServiceUtil.ourUseService = TypeScriptLanguageServiceUtil.TypeScriptUseServiceState.USE_FOR_EVERYTHING
    TypeScriptCompilerSettings.getSettings(p.project).run {
      // The path is resolved against the working directory of the test run.
      typeScriptServiceDirectory = Path.of("node_modules/typescript").toAbsolutePath().toString()
      setUseTypesFromServer(true)
    }
    // Only files under src are included, which covers calc.ts and other.ts.
    p.file("tsconfig.json", """{ "compilerOptions": { "strict": true }, "include": ["src"] }""")
    val file = p.file("src/calc.ts", "const size = 12;\nconst names = [\"a\"].map(s => s.length);\nsize; names;\n")
    val other = p.file("src/other.ts", "export {};\n").virtualFile
    startService(p.project, file.virtualFile)
    val context = JSEvaluateContext(file, false)
    val elements = listOf("size", "names").map { last(file, it) }
    val first = elements.map { JSEvaluationCache.getElementType(it, context)!! }
    // The const size keeps its literal type "12", and the mapped lengths give "number[]".
    assertEquals(listOf("12", "number[]"), first.map { it.getResults().single().getType()!!.getTypeText(JSTypeBaseImpl.TypeTextFormat.PRESENTABLE) })
    // Loads the document of another file without editing it.
    FileDocumentManager.getInstance().getDocument(other)
    elements.forEachIndexed { i, e -> assertSame(first[i], JSEvaluationCache.getElementType(e, context)) }
    val document = FileDocumentManager.getInstance().getDocument(file.virtualFile)!!
    document.insertString(document.textLength, "\n")
    elements.forEachIndexed { i, e -> assertNotSame(first[i], JSEvaluationCache.getElementType(e, context)) }
    // Reached only when every assertion passed.
    Disposer.dispose(p.project as ProjectImpl)
  }
}
