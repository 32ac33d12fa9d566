/*
 * Checks the package.json entities in the workspace model. There is one entity per folder outside
 * node_modules, file-index contributors exclude its build folders, and entities follow
 * package.json files being added and deleted. The files are written before the project object is
 * created, and each read first waits for pending model updates.
 */
package com.intellij.javascript.nodejs.packageJson.workspaceModel

import com.intellij.lang.javascript.JSTestProject
import com.intellij.openapi.components.service
import com.intellij.openapi.project.guessProjectDir
import com.intellij.platform.backend.workspace.workspaceModel
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.workspaceModel.core.fileIndex.WorkspaceFileIndexContributor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.nio.file.Path

class PackageJsonEntityManagerTest {
  @Test
  fun `one entity per package json folder, its build folders excluded, following files added and deleted`() {
    val dir = Files.createTempDirectory("project")
    for (folder in listOf(".", "a", "node_modules/x")) {
      Files.writeString(Files.createDirectories(dir.resolve(folder)).resolve("package.json"), "{}")
    }
    val p = JSTestProject(dir)
    val manager = p.project.service<PackageJsonEntityManager>()
    fun entities(): List<PackageJsonEntity> {
      // Waiting makes the snapshot include updates triggered by file changes.
      manager.awaitWorkspaceModelUpdated()
      return p.project.workspaceModel.currentSnapshot.entities(PackageJsonEntity::class.java).toList()
    }
    fun folders() = entities().map { Path.of(it.packageJsonParentDirUrl.presentableUrl) }.toSet()

    // node_modules/x/package.json yields no entity.
    assertEquals(setOf(dir.toRealPath(), dir.resolve("a").toRealPath()), folders())
    val excluded = ArrayList<String>()
    val entityA = entities().single { it.packageJsonParentDirUrl.presentableUrl.endsWith("/a") }
    // The filter keeps contributors whose entity class matches, which makes the unchecked cast
    // hold. The lambda records every URL the contributor registers for the entity.
    @Suppress("UNCHECKED_CAST")
    WorkspaceFileIndexContributor.EP_NAME.extensionList.filter { it.entityClass.isInstance(entityA) }
      .forEach { (it as WorkspaceFileIndexContributor<WorkspaceEntity>).registerFileSets(entityA, { url, _ -> excluded += url.presentableUrl }, p.project.workspaceModel.currentSnapshot) }
    assertTrue(excluded.containsAll(listOf("dist", "build", "playwright-report", "playwright/.cache").map { "${entityA.packageJsonParentDirUrl.presentableUrl}/$it" }), excluded.toString())

    p.file("b/package.json", "{}")
    Files.delete(dir.resolve("a/package.json"))
    p.project.guessProjectDir()!!.refresh(false, true)
    // a's entity is gone after its file is deleted, and b's appears.
    assertEquals(setOf(dir.toRealPath(), dir.resolve("b").toRealPath()), folders())
  }
}
