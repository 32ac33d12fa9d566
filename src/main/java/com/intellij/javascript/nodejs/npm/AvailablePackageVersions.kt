package com.intellij.javascript.nodejs.npm

import com.google.gson.stream.JsonReader
import com.intellij.util.text.SemVer
import com.intellij.webcore.util.JsonUtil

/**
 * The published versions and dist-tags of a package, as its registry metadata lists them.
 */
class AvailablePackageVersions(val versions: List<SemVer>, val distTags: Map<String, SemVer>) {
  /**
   * An unknown tag, or one whose version did not parse, gives null.
   */
  fun findVersionByDistTag(distTag: String): SemVer? = distTags[distTag]

  companion object {
    @JvmStatic
    fun createEmpty(): AvailablePackageVersions = AvailablePackageVersions(emptyList(), emptyMap())

    /**
     * Reads the "versions" keys and the "dist-tags" of a package metadata document; values that are
     * not versions are left out.
     */
    @JvmStatic
    fun parseFromPackageMetadata(reader: JsonReader): AvailablePackageVersions {
      val versions = ArrayList<SemVer>()
      val distTags = LinkedHashMap<String, SemVer>()
      // The document must be a JSON object; anything else makes beginObject throw.
      reader.beginObject()
      while (reader.hasNext()) {
        when (reader.nextName()) {
          "versions" -> {
            reader.beginObject()
            while (reader.hasNext()) {
              // Keys that are not semantic versions are dropped.
              SemVer.parseFromText(reader.nextName())?.let { versions.add(it) }
              // The value must be consumed before the next nextName call.
              reader.skipValue()
            }
            reader.endObject()
          }
          "dist-tags" -> {
            reader.beginObject()
            while (reader.hasNext()) {
              val tag = reader.nextName()
              // A tag whose value does not parse as a version is left out.
              SemVer.parseFromText(JsonUtil.nextStringOrSkip(reader))?.let { distTags[tag] = it }
            }
            reader.endObject()
          }
          else -> reader.skipValue()
        }
      }
      reader.endObject()
      return AvailablePackageVersions(versions, distTags)
    }
  }
}
