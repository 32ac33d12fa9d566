/*
 * Reads a tsconfig or jsconfig from its JSON tree and answers the config queries from it. Each
 * query walks the "extends" chain, nearest config first, and the first config that sets a value
 * wins. Paths are resolved against the folder of the config that sets them. The chain is looked up
 * again through the shared cache on each query rather than kept. The companion holds that cache,
 * weakly keyed by PSI file, and the JSON helpers the fields are read with.
 */
package com.intellij.lang.typescript.tsconfig

import com.intellij.json.psi.*
import com.intellij.lang.javascript.config.JSModuleResolution
import com.intellij.lang.javascript.frameworks.modules.JSPathMappingsUtil
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileFilter
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.util.PsiTreeUtil
import java.nio.file.Path
import java.util.Collections
import java.util.WeakHashMap
import java.util.function.Predicate

/**
 * A config read from the JSON of its file, over the config it extends. What a file does not set comes from the
 * config it extends, whose file is read again when its text has changed.
 */
class TypeScriptConfigBase private constructor(private val file: VirtualFile, private val manager: PsiManager, root: JsonObject)
  : TypeScriptExtendedConfig {
  /**
   * Resolved while the object is built; null when no file is found for the name.
   */
  private val extends = root.string("extends")?.let(::findExtended)
  private val files = root.strings("files")
  private val include = root.strings("include")
  private val exclude = root.strings("exclude")
  /**
   * Null when absent or not a boolean, which lets hasExplicitCompileOnSave tell absent from false.
   */
  private val compileOnSave = (root.findProperty("compileOnSave")?.value as? JsonBooleanLiteral)?.value
  @Suppress("UNCHECKED_CAST")
  private val options = toValue(root.findProperty("compilerOptions")?.value) as? Map<String, Any?> ?: emptyMap()
  /**
   * A reference to a folder stands for its tsconfig.json. Paths that resolve to nothing, and
   * folders without one, are dropped.
   */
  private val references = (root.findProperty("references")?.value as? JsonArray)?.valueList.orEmpty()
    .mapNotNull { (it as? JsonObject)?.string("path")?.let(::resolve) }
    .mapNotNull { if (it.isDirectory) it.findChild("tsconfig.json") else it }

  /** This config and those it extends, nearest first. */
  private fun chain(): List<TypeScriptConfigBase> {
    val result = mutableListOf(this)
    while (true) {
      // Ends at the last config in the chain, or at a parent that is not of this class.
      val next = result.last().extends?.let { parseAndCacheConfig(it, manager) } as? TypeScriptConfigBase ?: return result
      // Stops on a cycle; e.g. A extends B extends A gives [A, B].
      if (result.any { it.file == next.file }) return result
      result.add(next)
    }
  }

  /** A compiler option's value and the config that sets it. */
  private fun option(name: String): Pair<Any?, TypeScriptConfigBase>? = chain().firstOrNull { name in it.options }?.let { it.options[name] to it }

  /**
   * Resolved against the config that sets it; e.g. baseUrl "./src" in ../base/tsconfig.json gives
   * ../base/src.
   */
  private fun path(name: String): VirtualFile? = option(name)?.let { (value, config) -> (value as? String)?.let(config::resolve) }

  /**
   * Non-string entries and paths that resolve to nothing are dropped; a missing option gives an
   * empty list.
   */
  private fun paths(name: String): List<VirtualFile> =
    option(name)?.let { (value, config) -> (value as? List<*>)?.filterIsInstance<String>()?.mapNotNull(config::resolve) }.orEmpty()

  private fun resolve(path: String): VirtualFile? = resolve(configDirectory, path)

  /** The files of "files". */
  private fun fileList(): List<VirtualFile> = chain().firstOrNull { it.files != null }?.let { it.files!!.mapNotNull(it::resolve) }.orEmpty()

  private fun findExtended(name: String): VirtualFile? {
    // Relative and absolute names are looked up only from the config's folder, and bare names in
    // each node_modules from that folder up to the root.
    val dirs = if (name.startsWith(".") || JSPathMappingsUtil.isAbsolutePath(name)) sequenceOf(configDirectory)
    else generateSequence(configDirectory) { it.parent }.mapNotNull { it.findChild("node_modules") }
    // Each folder tries the name, then the name plus .json, then name/tsconfig.json; the first
    // match that is not a folder wins.
    return dirs.flatMap { dir -> sequenceOf(name, "$name.json", "$name/tsconfig.json").map { resolve(dir, it) } }
      .firstOrNull { it != null && !it.isDirectory }
  }

  override fun getConfigFile(): VirtualFile = file

  /**
   * Throws if the config file has no parent folder.
   */
  override fun getConfigDirectory(): VirtualFile = file.parent!!

  override fun getProjectName(): String = file.path

  override fun isDirectoryBased(): Boolean = false

  /**
   * Any name starting with jsconfig counts, e.g. jsconfig.app.json.
   */
  override fun isJSConfig(): Boolean = file.name.startsWith("jsconfig")

  /**
   * Returns this config, never null, when nothing in the chain passes.
   */
  override fun getEffectiveConfig(check: Predicate<TypeScriptConfig>): TypeScriptConfig = chain().firstOrNull(check::test) ?: this

  override fun getInclude(): VirtualFileFilter {
    val files = fileList().toSet()
    val include = TypeScriptConfigUtil.getIncludeMatchers(this)
    val exclude = TypeScriptConfigUtil.getExcludeMatchers(this)
    // JavaScript extensions count only when allowJs holds.
    val extensions = if (allowJs()) TS_EXTENSIONS + JS_EXTENSIONS else TS_EXTENSIONS
    // A file of "files" is accepted even if excluded. Any other file must be a non-folder with an
    // accepted extension, match an include pattern and match no exclude pattern. A null include
    // matcher accepts nothing beyond "files".
    return VirtualFileFilter { file ->
      file in files || !file.isDirectory && file.extension in extensions && include?.matches(Path.of(file.path)) == true &&
      exclude?.matches(Path.of(file.path)) != true
    }
  }

  override fun getRootFiles(): Collection<VirtualFile> {
    val filter = getInclude()
    val exclude = TypeScriptConfigUtil.getExcludeMatchers(this)
    // A linked set keeps "files" first and stores a file matched by two patterns once.
    val result = LinkedHashSet(fileList())
    // Folders that match an exclude pattern are not entered, so node_modules is skipped by
    // default.
    fun collect(file: VirtualFile) {
      ProgressManager.checkCanceled()
      if (!file.isDirectory) {
        if (filter.accept(file)) result.add(file)
      }
      else if (exclude?.matches(Path.of(file.path)) != true) file.children.forEach(::collect)
    }
    // each pattern is walked from its folder, the part before its first wildcard
    val base = chain().firstOrNull { it.include != null } ?: this
    // Patterns come from the nearest config with "include", so they resolve against that config's
    // folder.
    for (pattern in includePatterns) {
      val path = JSPathMappingsUtil.getStringPathRelativeBaseUrlOrSelfIfAbsolute(base.configDirectory.path, pattern)
      resolve(base.configDirectory, path.split('/').takeWhile { '*' !in it && '?' !in it }.joinToString("/"))?.let(::collect)
    }
    return result
  }

  override fun getReferences(): Collection<VirtualFile> = references

  /**
   * Only this file is asked, not the chain.
   */
  override fun hasIncludesList(): Boolean = include != null

  override fun hasExcludeList(): Boolean = exclude != null

  /**
   * The nearest "include" wins. Without one, any "files" in the chain means no patterns, and
   * neither means every file.
   */
  override fun getIncludePatterns(): Collection<String> =
    chain().firstNotNullOfOrNull { it.include } ?: if (chain().any { it.files != null }) emptyList() else listOf("**/*")

  /**
   * outDir is left out when unset.
   */
  override fun getExcludePatterns(): Collection<String> =
    chain().firstNotNullOfOrNull { it.exclude } ?: listOfNotNull("node_modules", "bower_components", "jspm_packages", outDirectory)

  /** A jsconfig.json allows JavaScript unless it says otherwise. */
  override fun allowJs(): Boolean = option("allowJs")?.first as? Boolean ?: isJSConfig

  /**
   * An explicit false anywhere in the chain also makes this true.
   */
  override fun hasExplicitCompileOnSave(): Boolean = chain().any { it.compileOnSave != null }

  override fun compileOnSave(): Boolean = chain().firstNotNullOfOrNull { it.compileOnSave } ?: false

  override fun resolveJsonModule(): Boolean = option("resolveJsonModule")?.first == true

  /**
   * An explicit strictNullChecks, even false, wins over strict; e.g. strict true with
   * strictNullChecks false gives false.
   */
  override fun strictNullChecks(): Boolean = (option("strictNullChecks") ?: option("strict"))?.first == true

  override fun getRawCompilerOptions(): Map<String, Any> = HashMap<String, Any>().also { result ->
    for (config in chain().asReversed()) {
      // Goes from the farthest parent to this config so nearer settings overwrite; a null value
      // removes the key inherited so far.
      config.options.forEach { (key, value) -> if (value == null) result.remove(key) else result[key] = value }
    }
  }

  override fun getBaseUrl(): VirtualFile? = path("baseUrl")

  override fun getRootDirFile(): VirtualFile? = path("rootDir")

  override fun getRootDirsFiles(): Collection<VirtualFile> = paths("rootDirs")

  override fun getTypeRoots(): Collection<VirtualFile> =
    if (option("typeRoots") != null) paths("typeRoots")
    else generateSequence(configDirectory) { it.parent }.mapNotNull { it.findChild("node_modules")?.findChild("@types") }.toList()

  /**
   * Made absolute against the folder of the config that sets it.
   */
  override fun getOutDirectory(): String? = option("outDir")?.let { (value, config) ->
    (value as? String)?.let { JSPathMappingsUtil.getStringPathRelativeBaseUrlOrSelfIfAbsolute(config.configDirectory.path, it) }
  }

  override fun getEffectiveResolution(): JSModuleResolution {
    // Compared in lower case, so NodeNext matches nodenext.
    fun lowercaseOption(name: String) = (option(name)?.first as? String)?.lowercase()
    return when (lowercaseOption("moduleResolution")) {
      "classic" -> JSModuleResolution.CLASSIC
      "node", "node10" -> JSModuleResolution.NODE
      "node16" -> JSModuleResolution.NODE16
      "nodenext" -> JSModuleResolution.NODENEXT
      "bundler" -> JSModuleResolution.BUNDLER
      // without it, "module" decides, and without that "target" decides "module"
      else -> when (lowercaseOption("module")) {
        "node16" -> JSModuleResolution.NODE16
        "nodenext" -> JSModuleResolution.NODENEXT
        "preserve" -> JSModuleResolution.BUNDLER
        "commonjs" -> JSModuleResolution.NODE
        // With no module set, targets es3, es5 or none give NODE; e.g. es2017 gives CLASSIC.
        null -> if (lowercaseOption("target") in setOf(null, "es3", "es5")) JSModuleResolution.NODE else JSModuleResolution.CLASSIC
        else -> JSModuleResolution.CLASSIC
      }
    }
  }

  override fun toString(): String = "TypeScriptConfig(${file.path})"

  companion object {
    /**
     * Weak keys drop an entry once its PSI file is collected.
     */
    private val configs: MutableMap<PsiFile, TypeScriptConfigBase> = Collections.synchronizedMap(WeakHashMap())
    private val TS_EXTENSIONS = setOf("ts", "tsx", "mts", "cts")
    private val JS_EXTENSIONS = setOf("js", "jsx", "mjs", "cjs")

    /** The config in a file, read once for each PSI of it; null when the file holds no JSON object. */
    @JvmStatic
    fun parseAndCacheConfig(file: VirtualFile?, manager: PsiManager): TypeScriptConfig? {
      // Null, invalid files and folders give null.
      if (file == null || !file.isValid || file.isDirectory) return null
      val psiFile = manager.findFile(file) ?: return null
      val root = PsiTreeUtil.getChildOfType(psiFile, JsonObject::class.java) ?: return null
      // Keyed by PSI file, so a new PSI for the same file is parsed afresh.
      return configs.getOrPut(psiFile) { TypeScriptConfigBase(file, manager, root) }
    }

    /**
     * Relative paths are joined to the folder; absolute ones are used as they are.
     */
    private fun resolve(dir: VirtualFile, path: String): VirtualFile? =
      dir.fileSystem.findFileByPath(JSPathMappingsUtil.getStringPathRelativeBaseUrlOrSelfIfAbsolute(dir.path, path))

    private fun JsonObject.string(name: String): String? = (findProperty(name)?.value as? JsonStringLiteral)?.value

    /**
     * Non-string elements are dropped; a missing or non-array property gives null, which the chain
     * reads as unset.
     */
    private fun JsonObject.strings(name: String): List<String>? =
      (findProperty(name)?.value as? JsonArray)?.valueList?.mapNotNull { (it as? JsonStringLiteral)?.value }

    /**
     * Objects become maps and arrays become lists; a JSON null or any other value becomes null.
     */
    private fun toValue(value: JsonValue?): Any? = when (value) {
      is JsonStringLiteral -> value.value
      is JsonBooleanLiteral -> value.value
      is JsonNumberLiteral -> value.value
      is JsonArray -> value.valueList.map(::toValue)
      is JsonObject -> value.propertyList.associate { it.name to toValue(it.value) }
      else -> null
    }
  }
}
