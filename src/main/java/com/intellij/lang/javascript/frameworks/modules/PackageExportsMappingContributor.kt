/*
 * Resolves bare module paths to installed packages. getModuleRoot walks up from the place root to
 * the first node_modules that has the package folder. getSubstitutions turns each "exports" key of
 * that package's package.json into a substitution keyed by the package name plus the subpath, with
 * the export's targets as mappings. Every root and import place is accepted, and no reference is
 * built for external packages.
 */
package com.intellij.lang.javascript.frameworks.modules

import com.intellij.javascript.nodejs.PackageJsonData
import com.intellij.lang.javascript.psi.util.JSProjectUtil
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference

/** Module paths into installed packages through the subpaths their package.json "exports" maps. */
open class PackageExportsMappingContributor : JSPackageJsonMappingContributorBase() {
  override fun isRootAcceptable(placeRoot: VirtualFile): Boolean = true

  /** The package folder in the nearest node_modules that has it. */
  override fun getModuleRoot(unquotedRefText: String, host: PsiElement, placeRoot: VirtualFile): VirtualFile? {
    // The package name is the first segment of the path, or the first two when it is scoped:
    // "@scope/pkg/sub" gives ["@scope", "pkg"], and "lodash/fp" gives ["lodash"].
    val name = unquotedRefText.split('/').let { it.take(if (it[0].startsWith("@")) 2 else 1) }
    // The name segments are passed as separate path components, so a scoped package is looked up
    // at node_modules/@scope/pkg.
    return JSProjectUtil.traverseUpAndFindFirst(placeRoot) { VfsUtil.findRelativeFile(it, "node_modules", *name.toTypedArray()) }
  }

  /**
   * Only a leading "." is stripped, so with the name "pkg" the key "." gives "pkg" and "./feature"
   * gives "pkg/feature"; the targets are passed through unchanged.
   */
  override fun getSubstitutions(packageJsonData: PackageJsonData): JSModulePathMappings<JSModulePathSubstitution> =
    JSModulePathMappings.build(packageJsonData.exports.map { (path, targets) -> JSModulePathSubstitutionImpl(packageJsonData.name + path.removePrefix("."), targets) })

  /**
   * Only bare paths are accepted; "./x", "../x" and "/x" are rejected.
   */
  override fun isRefTextAcceptable(unquotedRefText: String): Boolean = !unquotedRefText.startsWith(".") && !unquotedRefText.startsWith("/")

  override fun isPlaceAcceptableForImport(placeRoot: VirtualFile, moduleRoot: VirtualFile): Boolean = true

  override fun buildReferenceForExternalPackage(mappings: List<String>, matchedStar: String?, unquotedRefText: String, host: PsiElement,
                                                offset: Int): PsiReference? = null
}
