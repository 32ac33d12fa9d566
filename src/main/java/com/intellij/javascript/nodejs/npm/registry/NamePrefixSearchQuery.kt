/*
 * Builds name-prefix searches against a registry view and parses the rows it returns. The
 * constructor picks the host by whether the prefix is scoped and precomputes the encoded start and
 * end keys. getQueryUrl combines those keys with skip and limit for paging. The private reader
 * walks the reply's rows array, takes each row's key array and turns its first two string items
 * into a package name and a description.
 */
package com.intellij.javascript.nodejs.npm.registry

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.intellij.javascript.nodejs.packageJson.NodePackageBasicInfo
import com.intellij.util.io.URLUtil
import java.io.StringReader

class NamePrefixSearchQuery(prefix: String) : NpmRegistryService.SearchQuery(prefix) {
  private val myBaseUrl: String
  private val myStartKey: String
  private val myEndKey: String

  init {
    // Keys are JSON arrays bounding a range. Example: prefix re gives ["re"] and ["rez",{}] before
    // encoding.
    val unescapedStartKey = "[\"$prefix\"]"
    val unescapedEndKey = "[\"${prefix}z\",{}]"
    // Names starting with @ are scoped and go to a different host than unscoped names.
    myBaseUrl = if (prefix.startsWith("@")) "https://replicate.npmjs.com" else "https://skimdb.npmjs.com"
    myStartKey = URLUtil.encodeURIComponent(unescapedStartKey)
    myEndKey = URLUtil.encodeURIComponent(unescapedEndKey)
  }

  override fun getQueryUrl(from: Int, limit: Int): String {
    // group_level=2 is paired with the parser, which reads only the first two items of each key.
    return "$myBaseUrl/registry/_design/app/_view/browseAll?group_level=2&skip=$from&limit=$limit&start_key=$myStartKey&end_key=$myEndKey"
  }

  override fun getMaxQueryBatchSize(): Int {
    return 10000
  }

  override fun parseContent(content: String): List<NodePackageBasicInfo> {
    // use closes the reader even if parsing throws.
    return JsonReader(StringReader(content)).use { reader -> PrefixPackageListJsonReader(reader).read() }
  }

  override fun toString(): String {
    return "'$myText*' (Prefix)"
  }

  private class PrefixPackageListJsonReader(private val myReader: JsonReader) {
    private val myResult: MutableList<NodePackageBasicInfo> = ArrayList()

    fun read(): List<NodePackageBasicInfo> {
      if (myReader.peek() != JsonToken.BEGIN_OBJECT) {
        myReader.skipValue()
        return emptyList()
      }
      myReader.beginObject()
      while (myReader.hasNext()) {
        val name = myReader.nextName()
        if ("rows" == name) {
          readPackagesInsideRows()
          break
        }
        else {
          myReader.skipValue()
        }
      }
      myReader.endObject()
      // Returns the working list itself; the full-text reader returns a copy.
      return myResult
    }

    fun readPackagesInsideRows() {
      if (myReader.peek() != JsonToken.BEGIN_ARRAY) {
        myReader.skipValue()
        return
      }
      myReader.beginArray()
      while (myReader.hasNext()) {
        // Rows that aren't objects, or that lack a usable key, give null and are left out.
        val info = readSinglePackage(myReader)
        if (info != null) {
          myResult.add(info)
        }
      }
      myReader.endArray()
    }

    companion object {
      private fun readSinglePackage(reader: JsonReader): NodePackageBasicInfo? {
        if (reader.peek() != JsonToken.BEGIN_OBJECT) {
          reader.skipValue()
          return null
        }
        // If key appears more than once, the last one read wins.
        var info: NodePackageBasicInfo? = null
        reader.beginObject()
        while (reader.hasNext()) {
          val name = reader.nextName()
          if ("key" == name) {
            info = readArrayInsideKey(reader)
          }
          else {
            reader.skipValue()
          }
        }
        reader.endObject()
        return info
      }

      // The key array holds the package name first and its description second
      private fun readArrayInsideKey(reader: JsonReader): NodePackageBasicInfo? {
        if (reader.peek() != JsonToken.BEGIN_ARRAY) {
          reader.skipValue()
          return null
        }
        var name: String? = null
        var description: String? = null
        reader.beginArray()
        var i = 0
        while (reader.hasNext()) {
          // Only the first two items count, and only when they are strings. Other items are
          // skipped but still advance i. Example: ["lodash", 7, "x"] gives name lodash and no
          // description, since 7 sits at index 1.
          if (i < 2 && reader.peek() == JsonToken.STRING) {
            val value = reader.nextString()
            if (i == 0) {
              name = value
            }
            else {
              description = value
            }
          }
          else {
            reader.skipValue()
          }
          i++
        }
        reader.endArray()
        // Without a name there is no info, even if a description was read.
        return name?.let { NodePackageBasicInfo(it, description) }
      }
    }
  }
}
