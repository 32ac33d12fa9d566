/*
 * Checks how the monorepo manager finds the package a file belongs to, and the workspace packages
 * that package depends on. A project counts as a monorepo through a root package.json "workspaces"
 * field, in array or object form, or through a pnpm-workspace.yaml. The second test turns these on
 * and off, refreshing the files after each edit.
 */
package com.intellij.javascript.nodejs.monorepo

import com.intellij.lang.javascript.JSTestProject
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.vfs.LocalFileSystem
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.nio.file.attribute.FileTime

class JSMonorepoManagerTest {
  private val p = JSTestProject()
  private val manager get() = JSMonorepoManager.getInstance(p.project)
  /**
   * The !! throws if no virtual file exists for the path.
   */
  private fun vf(path: String) = LocalFileSystem.getInstance().findFileByNioFile(p.dir.resolve(path))!!

  @Test
  fun `package root of a deep file and the packages its package depends on`() {
    p.file("package.json", """{"name": "root", "workspaces": ["packages/*"]}""")
    p.file("packages/a/package.json", """{"name": "@m/a", "dependencies": {"@m/b": "1"}}""")
    p.file("packages/b/package.json", """{"name": "@m/b"}""")
    p.file("packages/c/package.json", """{"name": "@m/c", "devDependencies": {"@m/a": "1"}}""")
    val deep = p.file("packages/a/src/deep/x.js", "export const x = 1;")
    val top = p.file("top.js", "export const t = 1;")
    p.project.guessProjectDir()!!.refresh(false, true)

    // The deep file maps to the folder of its nearest workspace package.json, which is packages/a.
    assertEquals(vf("packages/a"), manager.guessContextPackageRoot(deep.virtualFile))
    // Only a's own dependency @m/b is listed; c, which depends on a, is not.
    assertEquals(listOf(vf("packages/b/package.json")), manager.getRelatedProjects(deep).toList())
    // A file outside every workspace package has no package root and no related projects.
    assertNull(manager.guessContextPackageRoot(top.virtualFile))
    assertEquals(emptyList<Any>(), manager.getRelatedProjects(top).toList())
  }

  @Test
  fun `monorepo by workspaces or pnpm-workspace yaml, following edits of the root package json`() {
    val root = p.file("package.json", """{"name": "root"}""")
    p.file("packages/a/package.json", """{"name": "@m/a"}""")
    val file = p.file("packages/a/x.js", "export const x = 1;").virtualFile
    p.project.guessProjectDir()!!.refresh(false, true)
    assertNull(manager.guessContextPackageRoot(file))

    Files.writeString(p.dir.resolve("package.json"), """{"name": "root", "workspaces": {"packages": ["packages/*"]}}""")
    // The later time stamp keeps the rewrite from looking unchanged.
    Files.setLastModifiedTime(p.dir.resolve("package.json"), FileTime.fromMillis(System.currentTimeMillis() + 5000))
    p.project.guessProjectDir()!!.refresh(false, true)
    assertEquals(vf("packages/a"), manager.guessContextPackageRoot(file))

    Files.writeString(p.dir.resolve("package.json"), """{"name": "root"}""")
    Files.setLastModifiedTime(p.dir.resolve("package.json"), FileTime.fromMillis(System.currentTimeMillis() + 10000))
    // Refreshing the root package.json alone is enough for the manager to drop the workspaces.
    root.virtualFile.refresh(false, false)
    assertNull(manager.guessContextPackageRoot(file))

    Files.writeString(p.dir.resolve("pnpm-workspace.yaml"), "packages: ['packages/*']")
    // A non-recursive refresh of the project folder finds the new yaml file at its top level.
    p.project.guessProjectDir()!!.refresh(false, false)
    assertEquals(vf("packages/a"), manager.guessContextPackageRoot(file))
  }
}
