/*
 * Checks module augmentations across files: which modules a declare module block augments,
 * following export * re-exports, and which files augment a given module. script.ts has no import
 * or export, so TypeScript treats its declare module as a declaration and not as an augmentation.
 */
package com.intellij.lang.typescript.resolve

import com.intellij.lang.javascript.JSTestProject
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule
import com.intellij.psi.PsiElement
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class TypeScriptAugmentationUtilTest {
  private val p = JSTestProject()

  private fun names(elements: Collection<PsiElement>) = elements.map { it.containingFile.name }.sorted()

  @Test
  fun `T3 augmentations of a module, also through export star, and the modules an augmentation augments`() {
    val b = p.file("src/b.ts", "export class Bar {}\nexport * from './c';\n")
    val c = p.file("src/c.ts", "export interface Deep {}\n")
    val aug = p.file("src/aug.ts", "import { Bar } from './b';\ndeclare module './b' { interface Bar { z: number } interface Deep { w: string } }\n")
    p.file("src/other.ts", "export {};\ndeclare module './c' { interface Deep { v: 1 } }\n")
    p.file("src/script.ts", "declare module './b' { interface Bar { s: 1 } }\n")
    // The augmentation is the first module declaration directly under aug.ts's file.
    val augmentation = aug.children.first { it is TypeScriptModule }
    assertEquals(listOf("b.ts", "c.ts"), names(TypeScriptAugmentationUtil.resolveAugmentation(augmentation)), "c.ts declares Deep, re-exported by b.ts")
    assertEquals(listOf("aug.ts"), names(TypeScriptAugmentationUtil.getModuleAugmentations(b, b)), "script.ts is no module: it declares, not augments")
    // Asking for b together with c also finds other.ts, which augments c directly.
    assertEquals(listOf("aug.ts", "other.ts"), names(TypeScriptAugmentationUtil.getAugmentations(b, listOf(c, b))))
  }
}
