/*
 * Resolves module specifiers in JavaScript files through path-mapping patterns that a subclass
 * derives from the package.json found under a module root, and offers import paths built from the
 * same mappings. Each entry point finds the main module root of the host and lets the subclass
 * accept it and pick the module root. It then loads that root's package.json and asks the subclass
 * for substitutions, stopping with an empty result at the first missing piece. getAllReferences
 * splits the best-matching pattern's mappings into relative and external ones and groups the
 * relative ones by file extension, giving one reference set per group. getAdditionalDescriptors
 * applies the same grouping across all patterns to build import descriptors. Nothing is cached
 * between calls.
 */
package com.intellij.lang.javascript.frameworks.modules

import com.intellij.javascript.JSModuleBaseReference
import com.intellij.javascript.nodejs.PackageJsonData
import com.intellij.lang.ecmascript6.psi.impl.JSImportPathBuilder
import com.intellij.lang.ecmascript6.psi.impl.JSImportPathConfiguration
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil
import com.intellij.lang.javascript.DialectDetector
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil
import com.intellij.lang.javascript.config.JSModuleResolution
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil
import com.intellij.lang.javascript.frameworks.modules.resolver.JSFileReferenceContext
import com.intellij.lang.javascript.frameworks.modules.resolver.JSFileReferenceContextBuilder
import com.intellij.lang.javascript.frameworks.modules.resolver.JSDefaultFileReferenceContext
import com.intellij.lang.javascript.modules.NodeModuleUtil
import com.intellij.lang.javascript.modules.imports.JSImportDescriptor
import com.intellij.lang.javascript.psi.resolve.JSModuleReferenceContributor
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Condition
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceProvider
import com.intellij.util.containers.addIfNotNull

/**
 * Subclasses decide which roots and specifiers qualify, which substitutions package.json yields,
 * and how non-relative mappings become a reference.
 */
abstract class JSPackageJsonMappingContributorBase :
  JSModuleReferenceContributor,
  JSFileReferenceContextBuilder {

  override fun isApplicable(host: PsiElement): Boolean = DialectDetector.isJavaScript(host)

  /**
   * Follows the same lookup chain as getAllReferences except the isRefTextAcceptable check. The
   * context carries every substitution and no extensions, and it resolves only against moduleRoot.
   */
  override fun createFileReferenceContext(unquotedRefText: String, host: PsiElement): JSFileReferenceContext? {
    val placeRoot = NodeModuleUtil.getMainModuleRoot(host) ?: return null
    if (!isRootAcceptable(placeRoot)) return null
    val moduleRoot = getModuleRoot(unquotedRefText, host, placeRoot) ?: return null
    val packageJsonData = getPackageJsonDataForRoot(moduleRoot) ?: return null
    val substitutions = getSubstitutions(packageJsonData)
    if (substitutions.isEmpty()) return null
    return object : JSDefaultFileReferenceContext(unquotedRefText, host, null, emptyArray<String>()) {
      /**
       * With no default roots, resolution can go only through the mapping roots below.
       */
      override fun getDefaultRoots(project: Project, moduleName: String, contextFile: VirtualFile): List<VirtualFile?> {
        return emptyList()
      }

      override fun getReferencesWeight(): Int {
        return this@JSPackageJsonMappingContributorBase.defaultWeight
      }

      override fun getMappingRoots(): Collection<VirtualFile> {
        return listOf(moduleRoot)
      }

      override fun pathsMappings(): JSModulePathMappings<JSModulePathSubstitution> {
        return substitutions
      }
    }
  }

  /**
   * Open, so a subclass can move this contributor's references up or down relative to other module
   * reference kinds.
   */
  override fun getDefaultWeight(): Int {
    return JSModuleBaseReference.ModuleTypes.PACKAGE_JSON_MAPPING.weight()
  }

  /**
   * Final, so the order of checks stays fixed for every subclass; any failed step yields no
   * references rather than null.
   */
  final override fun getAllReferences(
    unquotedRefText: String,
    host: PsiElement,
    offset: Int,
    provider: PsiReferenceProvider?
  ): Array<PsiReference> {
    if (!isRefTextAcceptable(unquotedRefText)) return emptyArray()
    val placeRoot = NodeModuleUtil.getMainModuleRoot(host) ?: return emptyArray()
    if (!isRootAcceptable(placeRoot)) return emptyArray()
    val moduleRoot = getModuleRoot(unquotedRefText, host, placeRoot) ?: return emptyArray()
    val packageJsonData = getPackageJsonDataForRoot(moduleRoot) ?: return emptyArray()
    val substitutions = getSubstitutions(packageJsonData)
    if (substitutions.isEmpty()) return emptyArray()
    return buildReferences(unquotedRefText, substitutions, host, offset, moduleRoot)
  }

  private fun buildReferences(
    unquotedRefText: String,
    substitutions: JSModulePathMappings<out JSModulePathSubstitution>,
    host: PsiElement,
    offset: Int,
    moduleRoot: VirtualFile,
  ): Array<PsiReference> {
    // The pair holds the best-matching substitution and the part of the specifier matched by the
    // pattern's star, which may be null.
    val matchedElement = substitutions.findMaxElementByPaths(unquotedRefText)
      ?: return emptyArray()
    val substitution = matchedElement.first
    val matchedStar = matchedElement.second
    val (relativeMappings, externalPackageMappings) = splitMappings(substitution!!)
    val extensionsWithMappings = mapWithExtensions(relativeMappings)
    val references = mutableListOf<PsiReference>()
    // All external mappings together produce at most one reference, and the subclass may return
    // null for none.
    if (externalPackageMappings.isNotEmpty()) {
      references.addIfNotNull(
        buildReferenceForExternalPackage(externalPackageMappings, matchedStar, unquotedRefText, host, offset)
      )
    }
    for ((extension, mappings) in extensionsWithMappings) {
      val mergedExtensions = if (extension.isEmpty()) emptyArray() else mergeWithStandardExtensions(extension)
      // Groups whose extension is a TypeScript one weigh one more than the default, so their
      // references rank above groups mapped to JavaScript files.
      val tsFilesOnly = TypeScriptUtil.TYPESCRIPT_EXTENSIONS.contains(extension)
      val context = object : JSDefaultFileReferenceContext(unquotedRefText, host, null, mergedExtensions) {
        override fun getDefaultRoots(project: Project, moduleName: String, contextFile: VirtualFile): List<VirtualFile?> {
          return emptyList()
        }

        override fun getReferencesWeight(): Int {
          return this@JSPackageJsonMappingContributorBase.defaultWeight + (if (tsFilesOnly) 1 else 0)
        }

        override fun getReferenceCompletionFilter(): Condition<PsiFileSystemItem> {
          return createReferenceCompletionFilter(host, mergedExtensions)
        }

        override fun getMappingRoots(): Collection<VirtualFile> {
          return listOf(moduleRoot)
        }

        // Rebuilds the matched pattern with only this group's trimmed mappings, so the reference
        // set cannot reach files of other extension groups.
        override fun pathsMappings(): JSModulePathMappings<JSModulePathSubstitution> {
          return JSModulePathMappings.build(listOf(
            JSModulePathSubstitutionImpl(substitution.pattern, mappings)
          ))
        }
      }
      references.addAll(JSModuleFileReferenceSet(unquotedRefText, context, host, offset).allReferences)
    }
    return references.toTypedArray()
  }

  /**
   * Only a literal "./" prefix counts as relative; anything else, such as "../x", "/abs" or
   * "lodash", goes to the external list, and order within each list is kept.
   */
  private fun splitMappings(substitution: JSModulePathSubstitution): Pair<List<String>, List<String>> {
    val relativeMappings = mutableListOf<String>()
    val externalPackageMappings = mutableListOf<String>()
    substitution.mappings.forEach { mapping ->
      if (mapping.startsWith("./")) {
        relativeMappings.add(mapping)
      } else {
        externalPackageMappings.add(mapping)
      }
    }
    return Pair(relativeMappings, externalPackageMappings)
  }

  /**
   * Keys are the extensions that findImplicitExtension reports, with "" for none, and each mapping
   * has that extension trimmed. mutableMapOf keeps insertion order, so groups follow the first
   * appearance of each extension.
   */
  private fun mapWithExtensions(mappings: Collection<String>): Map<String, MutableList<String>> {
    val result = mutableMapOf<String, MutableList<String>>()
    mappings.forEach { mapping ->
      val extension = JSFileReferencesUtil.findImplicitExtension(mapping) ?: ""
      val newMapping = if (extension.isEmpty()) {
        mapping
      } else {
        JSFileReferencesUtil.trimExistingExtension(mapping, extension)
      }
      result.computeIfAbsent(extension) { mutableListOf() }.add(newMapping)
    }
    return result
  }

  /**
   * TypeScript variants come first and the original last, e.g. ".cjs" gives [".ts", ".cts",
   * ".d.ts", ".d.cts", ".cjs"]; an extension with no TS counterpart such as ".json" gives just
   * [".json"].
   */
  protected open fun mergeWithStandardExtensions(ext: String): Array<String> {
    return getTypeScriptExtensionsByJs(ext) + ext
  }

  protected fun getTypeScriptExtensionsByJs(ext: String): Array<String> = when (ext) {
    ".js" -> TypeScriptUtil.TYPESCRIPT_EXTENSIONS
    ".cjs" -> arrayOf(".ts", ".cts", ".d.ts", ".d.cts")
    ".mjs" -> arrayOf(".ts", ".mts", ".d.ts", ".d.mts")
    else -> emptyArray()
  }

  protected abstract fun isRootAcceptable(placeRoot: VirtualFile): Boolean

  protected abstract fun getModuleRoot(unquotedRefText: String, host: PsiElement, placeRoot: VirtualFile): VirtualFile?

  protected abstract fun getSubstitutions(packageJsonData: PackageJsonData): JSModulePathMappings<JSModulePathSubstitution>

  /**
   * Checked only by getAllReferences, before any file lookup.
   */
  protected abstract fun isRefTextAcceptable(unquotedRefText: String): Boolean

  /**
   * Used by getAdditionalDescriptors in place of isRootAcceptable, and it also sees the root of
   * the imported file.
   */
  protected abstract fun isPlaceAcceptableForImport(placeRoot: VirtualFile, moduleRoot: VirtualFile): Boolean

  /**
   * Receives every mapping not starting with "./" from the matched pattern, plus the star match
   * for substituting into them.
   */
  protected abstract fun buildReferenceForExternalPackage(
    mappings: List<String>, matchedStar: String?, unquotedRefText: String, host: PsiElement, offset: Int,
  ): PsiReference?

  fun createReferenceCompletionFilter(host: PsiElement, mergedExtensions: Array<String>): Condition<PsiFileSystemItem> {
    // The default filter runs first, so an item it rejects is never accepted here.
    val parentCondition = JSDefaultFileReferenceCompletionFilter(host)
    return Condition<PsiFileSystemItem> { psiFileSystemItem ->
      if (!parentCondition.value(psiFileSystemItem)) return@Condition false
      // With merged extensions, only files ending in one of them are accepted; otherwise every file is accepted
      if (psiFileSystemItem is PsiFile && mergedExtensions.isNotEmpty()) {
        JSFileReferencesUtil.findExtension(psiFileSystemItem.name, mergedExtensions) != null
      }
      else {
        true
      }
    }
  }

  /**
   * Produces extra import paths for a file inside moduleRoot by running the package.json patterns
   * in reverse through JSImportPathBuilder.
   */
  override fun getAdditionalDescriptors(configuration: JSImportPathConfiguration, baseDescriptor: JSImportDescriptor): List<JSImportDescriptor> {
    val placeRoot = configuration.placeRoot ?: return emptyList()
    val moduleRoot = configuration.importedFileRoot ?: return emptyList()
    if (!isPlaceAcceptableForImport(placeRoot, moduleRoot)) return emptyList()
    val packageJsonData = getPackageJsonDataForRoot(moduleRoot) ?: return emptyList()
    // If the base descriptor already imports by the package's own name, no mapped alternatives are
    // added.
    if (baseDescriptor.moduleName == packageJsonData.name) return emptyList()
    val substitutions = getSubstitutions(packageJsonData)
    if (substitutions.isEmpty()) return emptyList()
    // Merges patterns with the same extension
    val extToSubstitutions = mutableMapOf<String, MutableList<JSModulePathSubstitutionImpl>>()
    // Only relative mappings take part; external package mappings cannot be turned into file paths
    // here.
    substitutions.substitutions.forEach { substitution ->
      val (relativeMappings, _) = splitMappings(substitution)
      val extensionsWithMappings = mapWithExtensions(relativeMappings)
      extensionsWithMappings.forEach { (ext, mappings) ->
        extToSubstitutions.computeIfAbsent(ext) { mutableListOf() }.add(
          JSModulePathSubstitutionImpl(substitution.pattern, mappings)
        )
      }
    }

    val result = mutableListOf<JSImportDescriptor>()
    extToSubstitutions.forEach { (ext, fixedSubstitutions) ->
      val overrideConfiguration = if (ext.isEmpty()) configuration else {
        val list = mergeWithStandardExtensions(ext).toList()
        object : JSImportPathConfiguration by configuration {
          override fun getExtensions(): List<String> = list
        }
      }
      val builder = JSImportPathBuilder.createBuilder(overrideConfiguration)
      result.addAll(
        builder.getMappingsForBaseUrl(moduleRoot, JSModulePathMappings.build(fixedSubstitutions))
      )
    }
    // Sorting by module name gives one stable order however many extension groups contributed.
    result.sortBy { it.moduleName }
    return result
  }

  /**
   * Looks for package.json directly in moduleRoot, and returns null if it is absent.
   */
  fun getPackageJsonDataForRoot(moduleRoot: VirtualFile): PackageJsonData? {
    val packageJson = PackageJsonUtil.findChildPackageJsonFile(moduleRoot) ?: return null
    return PackageJsonData.getOrCreate(packageJson)
  }

  private fun getModuleRootFromDescriptor(baseDescriptor: JSImportDescriptor): VirtualFile? {
    val module = baseDescriptor.moduleDescriptor.module ?: return null
    return NodeModuleUtil.getMainModuleRoot(module)
  }

  /**
   * True only for a TypeScript config whose effective resolution is NODENEXT or BUNDLER; any other
   * config type yields false.
   */
  protected fun hasNewNodeResolutionInTypeScript(configuration: JSImportPathConfiguration): Boolean {
    val config = configuration.config as? TypeScriptConfig ?: return false
    val effectiveResolution = config.getEffectiveResolution()
    return effectiveResolution == JSModuleResolution.NODENEXT || effectiveResolution == JSModuleResolution.BUNDLER
  }

  override fun getDependencies(unquoted: String, host: PsiElement): Collection<*> {
    return super.getDependencies(unquoted, host)
  }
}
