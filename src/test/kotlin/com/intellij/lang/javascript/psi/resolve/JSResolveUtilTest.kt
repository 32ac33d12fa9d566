/*
 * Checks what JSResolveUtil-backed references resolve to, reporting each target as
 * "file:line:name" or null. target finds the nth occurrence of a text, walks up to the enclosing
 * reference element and resolves it. One test covers the lexical scopes of a single file, the
 * other imports through relative paths, re-exports and node_modules.
 */
package com.intellij.lang.javascript.psi.resolve

import com.intellij.lang.javascript.JSTestProject
import com.intellij.lang.javascript.psi.JSPsiReferenceElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiTreeUtil
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class JSResolveUtilTest {
  private val p = JSTestProject()

  /** Where the reference at the [n]th `text` in the file leads: file:line:name, or null. */
  private fun target(file: PsiFile, text: String, n: Int = 0): String? {
    var offset = -1
    // Each search starts one past the previous hit. With n = 0 the search starts at 0, and with n
    // = 1 it finds the second occurrence. For "a;" in scopes.js that is the "a;" inside the if
    // block.
    repeat(n + 1) { offset = file.text.indexOf(text, offset + 1) }
    // findElementAt returns a leaf, so this walks up to the reference that contains it. The !!
    // fails the test when there is none.
    val ref = PsiTreeUtil.getParentOfType(file.findElementAt(offset), JSPsiReferenceElement::class.java)!!
    // An unresolved reference gives null.
    val e = ref.resolve() ?: return null
    // Line numbers start at 1 and count the newlines before the target's start, in the target's
    // own file.
    val line = e.containingFile.text.substring(0, e.textRange.startOffset).count { it == '\n' } + 1
    // When no declared name is found, the element's text is used instead.
    return "${e.containingFile.name}:$line:${JSResolveUtil.getDeclaredName(e) ?: e.text}"
  }

  @Test
  fun `locals resolve through the scopes of the file`() {
    val f = p.file("scopes.js", """
      |let a = 1, b = 2;
      |function f(b, {c}) {
      |  a; b; c; h(); v; e;
      |  if (b) { let a = 3; var v = 4; a; }
      |  try {} catch (e) { e; }
      |  for (let i of b) i;
      |  function h() {}
      |  const g = function own() { own; };
      |}
      |a; v; i; own; class K { m() {} n() { m; this.m(); } }
      |""".trimMargin())
    assertEquals("scopes.js:1:a", target(f, "a;"), "outer let")
    assertEquals("scopes.js:2:b", target(f, "b;"), "the parameter hides the outer b")
    assertEquals("scopes.js:2:c", target(f, "c;"), "destructured parameter")
    assertEquals("scopes.js:7:h", target(f, "h()"), "a function declared later in the body")
    assertEquals("scopes.js:4:v", target(f, "v;"), "a var of an inner block belongs to the function")
    assertEquals(null, target(f, "e;"), "the catch parameter only inside the catch block")
    assertEquals("scopes.js:4:a", target(f, "a;", 1), "the block's let hides the outer one")
    assertEquals("scopes.js:5:e", target(f, "e;", 1))
    assertEquals("scopes.js:6:i", target(f, "i;"))
    assertEquals("scopes.js:8:own", target(f, "own;"), "a function expression's name inside it")
    assertEquals("scopes.js:1:a", target(f, "a;", 2))
    assertEquals(null, target(f, "v;", 1), "the function's var is not seen outside")
    assertEquals(null, target(f, "i;", 1))
    assertEquals(null, target(f, "own;", 1))
    assertEquals(null, target(f, "m;"), "class members are not in scope by name")
    // The first "m()" is the method declaration itself, so n = 1 picks "this.m()".
    assertEquals("scopes.js:10:m", target(f, "m()", 1), "this.m is the member")
  }

  @Test
  fun `imports resolve to the exports of the module, by relative path or node_modules`() {
    // The package's "main" points resolution of "lib" to main.js.
    p.file("node_modules/lib/package.json", """{"name": "lib", "main": "main.js"}""")
    p.file("node_modules/lib/main.js", "export default function lib() {}\nexport const ver = 1;")
    p.file("src/b.ts", "export function foo() {}\nexport class Bar {}\nexport default interface D {}\nexport * from './c';\nexport { q as r } from './c';")
    p.file("src/c.ts", "export const deep = 1;\nexport const q = 2;\nexport enum E { A, B }")
    val a = p.file("src/a.ts", """
      |import { foo, Bar as B, deep, r, E } from "./b";
      |import D from "./b.ts";
      |import lib, { ver } from "lib";
      |import * as ns from "./c";
      |foo(); new B(); deep; r; ver; lib(); ns.q; E.B; missing;
      |let x: D;
      |""".trimMargin())
    assertEquals("b.ts:1:foo", target(a, "foo()"))
    assertEquals("b.ts:2:Bar", target(a, "B()"), "through the alias")
    assertEquals("b.ts:2:Bar", target(a, "Bar as"), "the specifier names the export")
    assertEquals("c.ts:1:deep", target(a, "deep;"), "through export *")
    assertEquals("c.ts:2:q", target(a, "r;"), "through a renaming re-export")
    assertEquals("main.js:2:ver", target(a, "ver;"), "a package in node_modules")
    assertEquals("main.js:1:lib", target(a, "lib()"), "the default export")
    // The first "D;" is the annotation in "let x: D;". It is imported through "./b.ts", with the
    // extension written out.
    assertEquals("b.ts:3:D", target(a, "D;"))
    assertEquals("c.ts:2:q", target(a, "q;"), "a member of a namespace import")
    // The first "B;" is in "E.B;", since "new B()" matches "B()" instead.
    assertEquals("c.ts:3:B", target(a, "B;"), "an enum member")
    assertEquals(null, target(a, "missing"))
  }
}
