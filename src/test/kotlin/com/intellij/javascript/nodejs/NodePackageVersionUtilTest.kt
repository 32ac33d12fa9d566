/*
 * Checks reading an installed package's name and version from its package.json, and the ordering
 * of version strings.
 */
package com.intellij.javascript.nodejs

import com.intellij.openapi.application.impl.ApplicationImpl
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime

class NodePackageVersionUtilTest {
  init {
    // Starts the application before any test uses the utility.
    ApplicationImpl.start(true)
  }

  @Test
  fun `version of an installed package, read again when package json changes`(@TempDir dir: Path) {
    val packageJson = Files.writeString(dir.resolve("package.json"), """{"name": "jest", "version": "29.7.0", "main": "x"}""")
    assertEquals(NodePackageVersion("jest", com.intellij.util.text.SemVer.parseFromText("29.7.0")), NodePackageVersionUtil.getPackageVersion(dir.toString()))
    Files.writeString(packageJson, """{"name": "jest", "version": 30}""")
    // The later time stamp makes the rewritten file count as changed, so it is read again.
    Files.setLastModifiedTime(packageJson, FileTime.fromMillis(System.currentTimeMillis() + 5000))
    // A numeric "version" yields no parsed version, while the name is still read.
    assertEquals(NodePackageVersion("jest", null), NodePackageVersionUtil.getPackageVersion(dir.toString()))
    assertNull(NodePackageVersionUtil.getPackageVersion(dir.resolve("missing")))
  }

  @Test
  fun `compare package versions`() {
    // Prerelease parts compare numerically, so rc.2 comes before rc.10.
    assertEquals(-1, Integer.signum(NodePackageVersionUtil.comparePackageVersions("1.0.0-rc.2", "1.0.0-rc.10")))
    assertEquals(1, NodePackageVersionUtil.comparePackageVersions("1.0.0", "1.0.0+build"))
    assertEquals(1, Integer.signum(NodePackageVersionUtil.comparePackageVersions("1.10.0", "1.9.0")))
    // A string that is not a version sorts before one that is.
    assertEquals(-1, NodePackageVersionUtil.comparePackageVersions("old", "1.0.0"))
    // Surrounding spaces make no difference here.
    assertEquals(0, NodePackageVersionUtil.comparePackageVersions(" x ", "x"))
  }
}
