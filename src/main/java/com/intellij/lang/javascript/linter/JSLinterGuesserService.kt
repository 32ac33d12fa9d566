package com.intellij.lang.javascript.linter

import com.intellij.javascript.nodejs.PackageJsonData
import com.intellij.javascript.nodejs.packageJson.PackageJsonFileManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project

/**
 * Guesses the linters a project uses from the dependencies of its package.json files.
 */
@Service(Service.Level.PROJECT)
class JSLinterGuesserService(private val project: Project) {
  /**
   * The set is replaced as a whole and never changed in place; volatile makes each new set visible
   * to readers on other threads.
   */
  @Volatile
  var guessedLinters: Set<String> = emptySet()
    private set

  /** With [packageJsonOnly] only package.json dependencies count (not linter config files). */
  fun guessLinters(packageJsonOnly: Boolean) {
    // Only the dependency names in LINTERS are kept. The same linter in several files counts once.
    guessedLinters = PackageJsonFileManager.getInstance(project).validPackageJsonFiles
      .flatMap { PackageJsonData.getOrCreate(it).allDependencies }.filter { it in LINTERS }.toSet()
  }

  private companion object {
    val LINTERS = setOf("eslint", "tslint", "jshint", "jscs", "standard", "stylelint")
  }
}
