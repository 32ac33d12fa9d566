/*
 * Checks how type text and declaration bodies become highlighted HTML for tooltips. Short text
 * stays inline in <code>. Text past the wrap limit is reformatted into a <pre><code> block with
 * <br> line breaks and &nbsp; indents. Each token sits in a span named after its JS attribute key.
 * html passes the wrap limit, and plain strips tags so that reformatted text can be compared on
 * its own.
 */
package com.intellij.lang.javascript.documentation

import com.intellij.lang.javascript.JSTestProject
import com.intellij.lang.javascript.psi.ecmal4.JSClass
import com.intellij.lang.javascript.validation.JSTooltipWithHtmlHighlighter
import com.intellij.psi.SyntaxTraverser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class JSTooltipWithHtmlHighlighterTest {
  private val project = JSTestProject()

  /**
   * The limit defaults to minCodeLengthToMultiline. In the first test, a limit of 0 forces the
   * 23-character text into the block form.
   */
  private fun html(text: String, wrapLimit: Int = JSTooltipWithHtmlHighlighter.minCodeLengthToMultiline) =
    JSTooltipWithHtmlHighlighter.highlightTypeOrStmt(project.project, text, true, wrapLimit)

  /**
   * The pattern removes tags only, so entities such as &quot; stay in the expected strings.
   */
  private fun plain(html: String?) = html?.replace(Regex("<[^>]*>"), "")

  private fun span(key: String, text: String) = "<span class=\"JS.$key\">$text</span>"

  @Test
  fun `a long type is reformatted with a member on each line and highlighted as a block`() {
    val indent = "<br>&nbsp;&nbsp;&nbsp;&nbsp;"
    // With limit 0, "{a:string;   flag:true}" puts each member on its own line, indented by four
    // &nbsp;, and the closing brace on a line of its own. The run of spaces disappears, and true
    // is coloured as a keyword.
    assertEquals("<pre><code>${span("BRACES", "{")}${indent}a${span("OPERATION_SIGN", ":")} string${span("SEMICOLON", ";")}" +
                 "${indent}flag${span("OPERATION_SIGN", ":")} ${span("KEYWORD", "true")}<br>${span("BRACES", "}")}</code></pre>",
                 html("{a:string;   flag:true}", 0))
  }

  @Test
  fun `short types, text that is no type, HTML, and the bodies of declarations`() {
    // "string|x [ ]" is respaced to "string | x[]", with each bracket in its own span.
    assertEquals("<code>string ${span("OPERATION_SIGN", "|")} x${span("BRACKETS", "[")}${span("BRACKETS", "]")}</code>", html("string|x [ ]"))
    // no type and no valid code: the text escaped, indents as nbsp
    assertEquals("<pre><code>if (&lt;b&gt;<br>&nbsp;&nbsp;x</code></pre>", html("if (<b>\n  x"))
    // Unlike the "if (<b>" case above, "<b>bold</b>" comes back unescaped inside <code>.
    assertEquals("<code><b>bold</b></code>", html("<b>bold</b>"))
    // The traversal yields five elements in source order: the enum, the alias U, the class K, the
    // alias S and the template alias L.
    val file = project.file("types.ts", "enum E { A = 1, B, C = \"c\" }\ntype U = string | number;\nclass K {}\ntype S = 'a' | 'b';\ntype L = `x${'$'}{string}`")
    val bodies = SyntaxTraverser.psiTraverser(file).filter(JSClass::class.java).map { JSTypeHighlightingHelper.getTypeBody(it) }.toList()
    // The enum body gives every member a value, so B, which follows A = 1, shows as 2. The class K
    // has no body text and gives null.
    assertEquals(listOf(" {<br>    A = ${span("NUMBER", "1")},<br>    B = ${span("NUMBER", "2")},<br>    C = ${span("STRING", "&quot;c&quot;")},<br>}",
                        " = string ${span("OPERATION_SIGN", "|")} number", null), bodies.take(3))
    // single-quoted literal types, and a kind of type read from no code by its text
    assertEquals(listOf(" = &quot;a&quot; | &quot;b&quot;", " = `x${'$'}{string}`"), bodies.drop(3).map(::plain))
  }

  @Test
  fun `reformatting keeps the meaning of template literal, conditional, literal, array and index signature types`() {
    // Each input maps to its expected plain text at limit 100. Spaces inside ${ } and before []
    // are dropped, the conditional gains spaces around ? and :, "- 1" becomes "-1", and the braces
    // lose their inner spaces.
    val types = mapOf("`x${'$'}{string}`" to "`x${'$'}{string}`", "`a-${'$'}{ number }-b`" to "`a-${'$'}{number}-b`", "T extends string?1:2" to "T extends string ? 1 : 2",
                      "- 1|2" to "-1 | 2", "{a: string} []" to "{a: string}[]", "{ readonly [k: string]: number }" to "{readonly [k: string]: number}")
    assertEquals(types.values.toList(), types.keys.map { plain(html(it, 100)) })
  }
}
