/*
 * Checks the semantic highlighting annotators. colours runs them over a file and lists each
 * highlighted text with the part of its key after the first '.', in order of offset. The JS file
 * shows identifiers coloured by what they refer to. With the accuracy property set to "Basic",
 * alias gets LOCAL_VARIABLE instead. The TS file covers enums, type aliases, type parameters and
 * interfaces.
 */
package com.intellij.lang.javascript.highlighting

import com.intellij.codeInsight.daemon.impl.AnnotationHolderImpl
import com.intellij.lang.javascript.JSTestProject
import com.intellij.psi.PsiFile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class JSSemanticHighlightingTest {
  private val p = JSTestProject()

  /**
   * The annotations are sorted by start offset so that the string follows the text. The !! on
   * textAttributesKey throws for an annotation that has no key.
   */
  private fun colours(file: PsiFile): String = AnnotationHolderImpl.runAnnotators(file).sortedBy { it.startOffset }
    .joinToString(" ") { file.text.substring(it.startOffset, it.endOffset) + ":" + it.textAttributesKey!!.externalName.substringAfter('.') }

  @Test
  fun `L4 identifiers are coloured by what they refer to, at the accuracy setting`() {
    p.file("lib.ts", "export function foo() {}")
    val js = p.file("a.js", """
      |import { foo } from "./lib";
      |let g = 1;
      |function f(p) { const alias = foo; return p + g + alias; }
      |class K { static s = 1; m() { this.m(); K.s; } }
      |""".trimMargin())
    // At the default accuracy, alias is coloured LOCAL_FUNCTION, the same as the function foo that
    // initializes it.
    assertEquals("foo:EXPORTED_FUNCTION g:LOCAL_VARIABLE f:LOCAL_FUNCTION p:PARAMETER alias:LOCAL_FUNCTION foo:EXPORTED_FUNCTION " +
                 "p:PARAMETER g:LOCAL_VARIABLE alias:LOCAL_FUNCTION K:CLASS s:STATIC_MEMBER_VARIABLE m:INSTANCE_MEMBER_FUNCTION " +
                 "m:INSTANCE_MEMBER_FUNCTION K:CLASS s:STATIC_MEMBER_VARIABLE", colours(js))
    // The property is cleared in finally, so later assertions see the default accuracy even if
    // this one fails.
    System.setProperty("js.semantic.highlighting.accuracy", "Basic")
    try {
      assertEquals("alias:LOCAL_VARIABLE", colours(js).split(" ").first { it.startsWith("alias") }, "no resolve through the initializer")
    }
    finally {
      System.clearProperty("js.semantic.highlighting.accuracy")
    }
    val ts = p.file("b.ts", "enum E { A }\nlet v: E = E.A;\nlet n: number;\ntype T<U> = U;\ninterface I { x: T<number> }\n")
    // v and n, at the top level of b.ts, get GLOBAL_VARIABLE. The top-level g in a.js got
    // LOCAL_VARIABLE.
    assertEquals("E:ENUM A:ENUM_MEMBER v:GLOBAL_VARIABLE E:ENUM E:ENUM A:ENUM_MEMBER n:GLOBAL_VARIABLE T:TYPE_ALIAS U:TYPE_PARAMETER U:TYPE_PARAMETER " +
                 "I:INTERFACE x:INSTANCE_MEMBER_VARIABLE T:TYPE_ALIAS", colours(ts))
  }
}
