package com.intellij.javascript.jest

import com.intellij.execution.actions.RunConfigurationProducer
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VirtualFile

/**
 * Makes Jest run configurations from a place in the project.
 */
class JestRunConfigurationProducer : RunConfigurationProducer<JestRunConfiguration>() {
  /** The nearest folder of the project, [dir] or above it, that holds a package.json. */
  fun guessWorkingDir(project: Project, dir: VirtualFile): VirtualFile? {
    val base = project.basePath ?: return null
    // A package.json outside the project base gives null, so the working directory never leaves
    // the project; the base itself is allowed.
    return PackageJsonUtil.findUpPackageJson(dir)?.parent?.takeIf { FileUtil.isAncestor(base, it.path, false) }
  }

  companion object {
    private val DEFAULT_CONFIG_FILES = listOf("jest.config.js", "jest.config.ts", "jest.config.mjs", "jest.config.cjs", "jest.config.json")

    @JvmStatic
    fun findDefaultConfigFile(dir: VirtualFile): VirtualFile? = DEFAULT_CONFIG_FILES.firstNotNullOfOrNull(dir::findChild)
  }
}
