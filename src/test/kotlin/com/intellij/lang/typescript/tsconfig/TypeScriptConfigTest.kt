/*
 * Checks how tsconfig files are found and read. A file is governed by the nearest config whose
 * file graph holds it, references and imports included. The tests also cover writing a file into a
 * config's files list, the config utilities for names, globs and the out directory, and
 * inheritance through extends. Each file is written on disk through the project helper before the
 * config service is asked.
 */
package com.intellij.lang.typescript.tsconfig

import com.intellij.lang.javascript.JSTestProject
import com.intellij.lang.javascript.config.JSModuleResolution
import com.intellij.openapi.fileEditor.FileDocumentManager
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.nio.file.Path

class TypeScriptConfigTest {
  private val p = JSTestProject()
  private fun vf(name: String, text: String) = p.file(name, text).virtualFile
  /**
   * This is a getter, so the service is looked up again on each use.
   */
  private val service get() = TypeScriptConfigService.Provider.get(p.project)

  @Test
  fun `T1 the nearest config whose graph holds a file governs it, and the file sees that graph`() {
    val config = vf("tsconfig.json", """{ "include": ["src"], "references": [{ "path": "./test" }] }""")
    val testConfig = vf("test/tsconfig.json", """{ "files": ["a.test.ts"] }""")
    val a = vf("src/a.ts", """import { b } from "./b"; import left from "left";""")
    val b = vf("src/b.ts", "export const b = 1;")
    val left = vf("node_modules/left/index.d.ts", "export default 1;")
    val test = vf("test/a.test.ts", """import { x } from "../other/x";""")
    val x = vf("other/x.ts", "export const x = 1;")
    // a.ts lies under the root config's include of src.
    assertEquals(config, service.getPreferableConfig(a)!!.configFile)
    assertEquals(testConfig, service.getPreferableConfig(test)!!.configFile)
    assertEquals(testConfig, service.getPreferableConfig(x)!!.configFile, "imported from a file of the referenced config")
    assertNull(service.getPreferableConfig(vf("src/c.js", "")), "JavaScript is not allowed")
    // b is imported from a, and left is a typings package in node_modules, so both are in a's
    // graph.
    assertTrue(service.isAccessible(a, b) && service.isAccessible(a, left))
    // x is only imported from the test config's file, so it is outside the graph that a sees.
    assertFalse(service.isAccessible(a, x))
    // The test config's graph is its one listed file plus what that file imports.
    assertEquals(setOf(test, x), service.getIncludedFiles(test))
  }

  @Test
  fun `a config of another name in the folder above the nearest config governs a file that one leaves out`() {
    val app = vf("web/tsconfig.app.json", """{ "include": ["**/*.ts"] }""")
    vf("web/lib/tsconfig.json", """{ "include": ["other"] }""")
    // lib's own tsconfig includes only "other" and leaves w.ts out, so the app config one folder
    // up, whose pattern takes every .ts file, governs it.
    assertEquals(app, service.getPreferableConfig(vf("web/lib/w.ts", ""))!!.configFile)
  }

  @Test
  fun `T2 a file is added to files, relative to the config, and the utilities read names, globs and out dir`() {
    val configFile = vf("conf/tsconfig.app.json", """{ "compilerOptions": { "outDir": "../out" }, "files": [] }""")
    Files.createDirectories(p.dir.resolve("out"))
    val config = service.parseConfigFile(configFile)!!
    // The path is written relative to the config's folder, so src/a.ts under the project becomes
    // "../src/a.ts" inside conf.
    assertTrue(TypeScriptConfigUtil.addVirtualFileToConfigFiles(p.project, vf("src/a.ts", ""), config))
    assertEquals("""{ "compilerOptions": { "outDir": "../out" }, "files": ["../src/a.ts"] }""",
                 FileDocumentManager.getInstance().getDocument(configFile)!!.text)
    assertEquals(configFile.path, TypeScriptConfigUtil.getNonStandardProjectFileName(config))
    // outDir "../out", taken from conf, resolves to the project's out folder as an absolute path.
    assertEquals(p.dir.resolve("out").toAbsolutePath().toString(), TypeScriptConfigUtil.getOutDirectory(config.configDirectory, config.outDirectory))
    assertEquals("es2015", TypeScriptConfigUtil.toLibraryName("ES6"))
    val matcher = TypeScriptConfigUtil.getMatcher(config.configDirectory, listOf("src/**/*.ts", "lib"), false)!!
    for ((path, matches) in listOf("src/a.ts" to true, "src/x/y/a.ts" to true, "src/a.js" to false, "lib/z/a.js" to true, "libs/a.ts" to false)) {
      assertEquals(matches, matcher.matches(Path.of(config.configDirectory.path, path)), path)
    }
    assertNull(TypeScriptConfigUtil.getMatcher(config.configDirectory, listOf("src/**"), false), "a trailing ** is invalid in include")
  }

  @Test
  fun `extends inherits options and the patterns with the folder of the config that sets them`() {
    vf("base/tsconfig.base.json", """{
      // comments and trailing commas are allowed
      "compilerOptions": { "strict": true, "module": "nodenext", "baseUrl": "." },
      "include": ["../src/**/*"],
    }""")
    // The extends value has no .json suffix, yet it still finds tsconfig.base.json.
    val config = service.parseConfigFile(vf("tsconfig.json", """{ "extends": "./base/tsconfig.base", "compilerOptions": { "allowJs": true } }"""))!!
    // strict inherited from the base turns on strictNullChecks, and allowJs comes from this
    // config.
    assertTrue(config.strictNullChecks() && config.allowJs())
    assertEquals(JSModuleResolution.NODENEXT, config.getEffectiveResolution())
    // baseUrl "." is taken relative to the base folder that sets it, not the folder of the
    // extending config.
    assertEquals(p.dir.resolve("base").toAbsolutePath().toString(), config.baseUrl!!.path)
    // Neither file sets exclude, so the defaults apply.
    assertEquals(listOf("node_modules", "bower_components", "jspm_packages"), config.excludePatterns)
    assertFalse(TypeScriptConfigUtil.areIncludePatternsInsideConfigDirectory(config))
    val a = vf("src/a.js", "")
    vf("node_modules/x/index.ts", "")
    // allowJs lets src/a.js in, and node_modules is excluded by default, so x/index.ts is not a
    // root file.
    assertEquals(listOf(a), config.rootFiles.toList())
    assertEquals(config.configFile, service.getDirectIncludePreferableConfig(a)!!.configFile)
  }
}
