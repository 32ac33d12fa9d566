/*
 * Checks that web-types files named by a package.json's dependencies supply HTML elements to
 * queries on the files it serves, and that results follow edits. The edit helper writes a file
 * with a time stamp 2 seconds after the previous one, then refreshes recursively, so every change
 * is seen. The expected lists follow the order in which dependencies are listed.
 */
package com.intellij.javascript.webSymbols.nodejs

import com.intellij.lang.javascript.JSTestProject
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.webSymbols.WebSymbol
import com.intellij.webSymbols.query.WebSymbolsQueryExecutorFactory
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.nio.file.attribute.FileTime

class PackageJsonWebSymbolsRegistryManagerTest {
  private val p = JSTestProject()
  /**
   * Starts at the current time and only grows, so each edit's time stamp is later than the last.
   */
  private var time = System.currentTimeMillis()

  /**
   * Builds web-types JSON that contributes one HTML element for each given name.
   */
  private fun webTypes(library: String, vararg elements: String) =
    """{"name": "$library", "version": "1.0.0", "contributions": {"html": {"elements": [${elements.joinToString { """{"name": "$it"}""" }}]}}}"""

  /** Writes the file as a later edit, so that its time stamp differs, and refreshes the files as the IDE does. */
  private fun edit(name: String, text: String) {
    Files.writeString(p.dir.resolve(name), text)
    time += 2000
    Files.setLastModifiedTime(p.dir.resolve(name), FileTime.fromMillis(time))
    refresh()
  }

  private fun refresh() = LocalFileSystem.getInstance().findFileByNioFile(p.dir)!!.refresh(false, true)

  @Test
  fun `N8 web-types of the package json's dependencies feed the queries of its files and follow changes`() {
    p.file("node_modules/a/package.json", """{"name": "a", "web-types": "./web-types.json"}""")
    p.file("node_modules/a/web-types.json", webTypes("a", "a-one", "a-two"))
    p.file("node_modules/@s/b/package.json", """{"name": "@s/b", "web-types": ["b.web-types.json"]}""")
    p.file("node_modules/@s/b/b.web-types.json", webTypes("@s/b", "b-one"))
    p.file("node_modules/missing/package.json", """{"name": "missing", "web-types": "gone.json"}""")
    p.file("node_modules/plain/package.json", """{"name": "plain"}""")
    p.file("node_modules/unused/package.json", """{"name": "unused", "web-types": "w.json"}""")
    p.file("node_modules/unused/w.json", webTypes("unused", "never"))
    // a names a single web-types file, @s/b an array, missing a file that does not exist, and
    // plain none. unused has web-types but is not a dependency.
    val packageJson = p.file("package.json", """{"dependencies": {"a": "1", "@s/b": "1", "missing": "1"}, "devDependencies": {"plain": "1"}}""").virtualFile
    val file = p.file("src/app.js", "")
    refresh()
    fun elements() = WebSymbolsQueryExecutorFactory.create(file).runListSymbolsQuery(WebSymbol.HTML_ELEMENTS).map { "${it.origin.library}:${it.name}" }

    assertEquals(listOf("a:a-one", "a:a-two", "@s/b:b-one"), elements(), "the missing web-types file is skipped")
    // Only plain, which declares no web-types, is listed; missing declares a file, so it is not.
    assertEquals(listOf("plain"), PackageJsonWebSymbolsRegistryManager.getNodeModulesWithoutWebTypes(p.project, packageJson).map { it.name })
    val tracker = PackageJsonWebSymbolsRegistryManager.getModificationTracker(p.project, packageJson)
    val count = tracker.modificationCount

    edit("package.json", """{"dependencies": {"a": "1", "missing": "1"}}""")
    assertEquals(listOf("a:a-one", "a:a-two"), elements())
    // The tracker fetched before the edit reports the change.
    assertTrue(tracker.modificationCount > count)
    // Removing plain from the dependencies empties this list.
    assertEquals(emptyList<String>(), PackageJsonWebSymbolsRegistryManager.getNodeModulesWithoutWebTypes(p.project, packageJson))

    edit("node_modules/a/web-types.json", webTypes("a", "a-three"))
    // Editing a web-types file alone updates the elements, with no change to package.json.
    assertEquals(listOf("a:a-three"), elements())
    edit("package.json", """{"dependencies": {"a": "1", "unused": "1"}}""")
    // Adding unused as a dependency brings in its element.
    assertEquals(listOf("a:a-three", "unused:never"), elements())
  }

  @Test
  fun `a file is served by the nearest package json outside node_modules, its dependencies found up to the root's node_modules, and unreadable web-types are skipped`() {
    p.file("node_modules/a/package.json", """{"name": "a", "web-types": "web-types.json"}""")
    p.file("node_modules/a/web-types.json", webTypes("a", "a-one"))
    p.file("node_modules/a/lib/package.json", """{"name": "a-lib", "dependencies": {"b": "1"}}""")
    p.file("node_modules/bad/package.json", """{"name": "bad", "web-types": "web-types.json"}""")
    p.file("node_modules/bad/web-types.json", "{ not json")
    p.file("package.json", """{"dependencies": {"a": "1", "bad": "1"}}""")
    p.file("packages/inner/node_modules/c/package.json", """{"name": "c", "web-types": "web-types.json"}""")
    p.file("packages/inner/node_modules/c/web-types.json", webTypes("c", "c-one"))
    p.file("packages/inner/package.json", """{"dependencies": {"c": "1", "a": "1"}}""")
    refresh()
    fun elements(path: String) =
      WebSymbolsQueryExecutorFactory.create(p.file(path, "")).runListSymbolsQuery(WebSymbol.HTML_ELEMENTS).map { it.name }
    // bad's unreadable web-types file is skipped without dropping a's element.
    assertEquals(listOf("a-one"), elements("src/app.js"))
    // The package.json in node_modules/a/lib is passed over, so the root's dependencies apply, not
    // its own dependency on b.
    assertEquals(listOf("a-one"), elements("node_modules/a/lib/index.js"), "package.json files in node_modules are passed over")
    assertEquals(listOf("c-one", "a-one"), elements("packages/inner/src/app.js"), "a is installed in the root's node_modules")
  }
}
