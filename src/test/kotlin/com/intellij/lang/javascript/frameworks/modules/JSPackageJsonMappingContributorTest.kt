/*
 * Checks module paths that resolve through the "exports" of packages under node_modules. kit uses
 * subpath patterns with * and exact subpaths, lib uses condition objects (one of them nested), and
 * sugar uses the string form. resolve asks a contributor for every reference of a path from
 * src/app.js and prints each resolved file name with its weight. Both the registered contributor
 * and a subclass with default weight 40 are checked. The registered one also turns a physical
 * module path back into its mapped name for auto-import.
 */
package com.intellij.lang.javascript.frameworks.modules

import com.intellij.javascript.JSModuleBaseReference
import com.intellij.lang.ecmascript6.psi.impl.JSImportPathConfiguration
import com.intellij.lang.javascript.JSTestProject
import com.intellij.lang.javascript.config.JSConfig
import com.intellij.lang.javascript.modules.imports.JSImportDescriptor
import com.intellij.lang.javascript.modules.imports.JSModuleDescriptor
import com.intellij.lang.javascript.psi.resolve.JSModuleReferenceContributor
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class JSPackageJsonMappingContributorTest {
  /**
   * lateinit because the value is assigned inside the apply block that builds the project.
   */
  private lateinit var button: VirtualFile
  private val project = JSTestProject().apply {
    file("package.json", """{"name": "app"}""")
    file("node_modules/kit/package.json",
         """{"name": "kit", "exports": {"./widgets/*": "./lib/widgets/*.js", "./theme": "./dist/theme.mjs", "./types/*": "./src/*.ts",
                 "./styles": "./styles/theme.css"}}""")
    file("node_modules/kit/lib/widgets/button.js", "export const b = 1;").virtualFile.let { button = it }
    // Both button.js and button.d.ts exist. "kit/widgets/button" resolves to the .d.ts file only.
    file("node_modules/kit/lib/widgets/button.d.ts", "export const b: number;")
    file("node_modules/kit/dist/theme.mjs", "export const d = 1;")
    file("node_modules/kit/src/colors.ts", "export const c = 1;")
    // lib/other.js matches no exports key, so "kit/lib/other" resolves to nothing.
    file("node_modules/kit/lib/other.js", "export const o = 1;")
    file("node_modules/kit/styles/theme.css", ".a {}")
    // Only cjs/index.js is written, not esm/index.js. The "lib" path yields one reference, to
    // index.js.
    file("node_modules/lib/package.json", """{"name": "lib", "exports": {".": {"import": "./esm/index.js", "require": "./cjs/index.js"},
                 "./feature": {"types": "./types/f.d.ts", "node": {"default": "./f.js"}}}}""")
    file("node_modules/lib/cjs/index.js", "exports.c = 1;")
    file("node_modules/lib/f.js", "export const f = 1;")
    file("node_modules/lib/types/f.d.ts", "export const f: number;")
    file("node_modules/sugar/package.json", """{"name": "sugar", "exports": "./s.js"}""")
    file("node_modules/sugar/s.js", "export const s = 1;")
  }
  /**
   * The first child of app.js is the place that references are resolved from.
   */
  private val host = project.file("src/app.js", "import a from 'kit';").firstChild!!

  /**
   * A reference that resolves to nothing prints "null" for the file name.
   */
  private fun resolve(contributor: JSModuleReferenceContributor, text: String): List<String> =
    contributor.getAllReferences(text, host, 0, null).map { "${(it.resolve() as PsiFile?)?.name} ${(it as JSModuleBaseReference).getWeight()}" }

  @Test
  fun `module paths resolve through the package's exports`() {
    val contributor = JSModuleReferenceContributor.EP_NAME.extensionList.single()
    val weight = JSModuleBaseReference.ModuleTypes.PACKAGE_JSON_MAPPING.weight()
    assertEquals(listOf("button.d.ts $weight"), resolve(contributor, "kit/widgets/button"))
    assertEquals(listOf("theme.mjs $weight"), resolve(contributor, "kit/theme"))
    assertEquals(listOf("theme.css $weight"), resolve(contributor, "kit/styles"))
    assertEquals(emptyList<String>(), resolve(contributor, "kit/lib/other"))
    // conditions' targets in their order, nested ones too, and the string form
    assertEquals(listOf("index.js $weight", "f.d.ts ${weight + 1}", "f.js $weight", "s.js $weight"), listOf("lib", "lib/feature", "sugar").flatMap { resolve(contributor, it) })
    // A relative path is not a package name, so kit's exports never apply.
    assertEquals(emptyList<String>(), resolve(contributor, "./widgets/button"))
    // auto-import offers the file by its mapped name
    val configuration = object : JSImportPathConfiguration {
      override val importedFile = button
      override val placeRoot = host.containingFile.virtualFile.parent!!.parent
      override val importedFileRoot = button.parent!!.parent!!.parent
      override val config: JSConfig? = null

      override fun getExtensions() = listOf(".js")
    }
    val descriptor = JSImportDescriptor("kit/lib/widgets/button", JSModuleDescriptor(null))
    assertEquals(listOf("kit/widgets/button"), contributor.getAdditionalDescriptors(configuration, descriptor).map { it.moduleName })
  }

  @Test
  fun `a subclass's weight ranks every reference, TypeScript targets one above, and extensions are not repeated`() {
    // The subclass's default weight of 40 becomes the base weight of every reference. merged
    // exposes mergeWithStandardExtensions to the test.
    val contributor = object : PackageExportsMappingContributor() {
      override fun getDefaultWeight(): Int = 40

      fun merged(ext: String) = mergeWithStandardExtensions(ext)
    }
    assertEquals(listOf("button.d.ts 40"), resolve(contributor, "kit/widgets/button"))
    // The .ts target is TypeScript, so it ranks one above, at 41.
    assertEquals(listOf("colors.ts 41"), resolve(contributor, "kit/types/colors"))
    assertArrayEquals(arrayOf(".json"), contributor.merged(".json"))
    // ".json" stays alone. ".cjs" gains the TypeScript forms first and appears once, at the end.
    assertArrayEquals(arrayOf(".ts", ".cts", ".d.ts", ".d.cts", ".cjs"), contributor.merged(".cjs"))
  }
}
