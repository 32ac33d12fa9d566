package com.intellij.javascript.nodejs

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile

/**
 * What a package.json declares, read once per file content.
 */
class PackageJsonData private constructor(json: JsonObject?) {
  /**
   * A name that is an object or array counts as missing.
   */
  val name: String? = json?.string("name")
  /** The web-types files the package names, relative to its folder. */
  val webTypes: List<String> = json?.get("web-types")?.let { if (it.isJsonPrimitive) listOf(it.asString) else it.strings() } ?: emptyList()
  /** The packages named in any of the dependency fields. */
  val allDependencies: Set<String> = DEPENDENCY_FIELDS.flatMapTo(LinkedHashSet()) { field ->
    json?.get(field)?.let { if (it.isJsonObject) it.asJsonObject.keySet() else it.strings() } ?: emptyList()
  }
  /** The globs of "workspaces", given as an array or as {"packages": [...]}. */
  val workspaces: List<String> = json?.get("workspaces")?.let {
    // An object without "packages" gives no workspaces; only string entries are kept.
    if (it.isJsonObject) it.asJsonObject.get("packages")?.strings() else it.strings()
  } ?: emptyList()

  /** The commands of "bin" with their files; a single path is the command named after the package. */
  val bin: Map<String, String> = json?.get("bin")?.let {
    // A string bin is named after the package without its scope: "@a/b" gives the command "b";
    // without a name it gives no commands.
    if (it.isJsonObject) it.asJsonObject.entrySet().associate { (k, v) -> k to v.asString }
    else if (it.isJsonPrimitive && name != null) mapOf(name.substringAfter('/') to it.asString) else null
  } ?: emptyMap()

  fun isDependencyOfAnyType(name: String): Boolean = name in allDependencies

  companion object {
    private val DEPENDENCY_FIELDS = listOf("dependencies", "devDependencies", "peerDependencies", "optionalDependencies", "bundledDependencies", "bundleDependencies")
    /**
     * Held on the file itself, paired with the stamps the data was read at.
     */
    private val KEY = Key.create<Pair<Pair<Long, Long>, PackageJsonData>>("PackageJsonData")

    @JvmStatic
    fun getOrCreate(packageJson: VirtualFile): PackageJsonData {
      // Both stamps are compared, so a change to either forces a re-read.
      val stamp = packageJson.modificationStamp to packageJson.timeStamp
      packageJson.getUserData(KEY)?.takeIf { it.first == stamp }?.let { return it.second }
      // Unreadable bytes or invalid JSON give null here instead of an exception, and so data with
      // every field empty.
      val json = runCatching { JsonParser.parseString(String(packageJson.contentsToByteArray(), Charsets.UTF_8)) }.getOrNull()
      // A top-level array or primitive is read as if the file were unreadable.
      val data = PackageJsonData(json?.takeIf { it.isJsonObject }?.asJsonObject)
      // Cached even when empty, so a broken file is not parsed again until it changes.
      packageJson.putUserData(KEY, stamp to data)
      return data
    }

    private fun JsonObject.string(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString

    private fun JsonElement.strings(): List<String> =
      if (isJsonArray) asJsonArray.filter { it.isJsonPrimitive }.map { it.asString } else emptyList()
  }

  /** The subpath patterns of "exports", each with the paths it stands for (its conditions' in their order); a string or conditions alone are ".". */
  val exports: Map<String, List<String>> = json?.get("exports")?.let { e ->
    if (e.isJsonObject && e.asJsonObject.keySet().any { it.startsWith(".") }) e.asJsonObject.entrySet().associate { (key, value) -> key to value.targets() }
    else mapOf("." to e.targets())
  }.orEmpty()

  /**
   * Conditions keep their object order and arrays flatten, so
   * {"import":"./a.mjs","require":"./a.cjs"} gives [./a.mjs, ./a.cjs]; a JSON null gives nothing,
   * and repeats keep their first place.
   */
  private fun JsonElement.targets(): List<String> = when {
    isJsonPrimitive -> listOf(asString)
    isJsonObject -> asJsonObject.entrySet().flatMap { it.value.targets() }
    isJsonArray -> asJsonArray.flatMap { it.targets() }
    else -> emptyList()
  }.distinct()
}
