/*
 * Builds npm registry full-text search requests and parses their JSON replies into basic package
 * infos. The search text is wrapped in double quotes before URL-encoding, and from and size page
 * through the results. The private reader streams the reply. It keeps only the top-level objects
 * array and, from each entry, the package value, which NpmRegistryServiceImpl.readPackageInfo
 * turns into an info or null.
 */
package com.intellij.javascript.nodejs.npm.registry

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.intellij.javascript.nodejs.packageJson.NodePackageBasicInfo
import com.intellij.util.containers.addIfNotNull
import com.intellij.util.io.URLUtil
import java.io.StringReader

class FullTextSearchQuery(text: String) : NpmRegistryService.SearchQuery(text) {
  override fun getQueryUrl(from: Int, limit: Int): String {
    // Example: text react with from 0 and limit 20 gives text=%22react%22, from=0 and size=20.
    return ("https://registry.npmjs.org/-/v1/search?" +
            "&text=" + URLUtil.encodeURIComponent("\"$myText\"") +
            "&from=$from" +
            "&size=$limit")
  }

  override fun getMaxQueryBatchSize(): Int {
    return 250
  }

  override fun parseContent(content: String): List<NodePackageBasicInfo> {
    // use closes the reader even if parsing throws.
    return JsonReader(StringReader(content)).use { reader -> FullTextPackageListJsonReader(reader).read() }
  }

  override fun toString(): String {
    return "'$myText' (Full Text)"
  }

  private class FullTextPackageListJsonReader(private val myReader: JsonReader) {
    private val myResult: MutableList<NodePackageBasicInfo>

    init {
      myResult = ArrayList()
    }

    fun read(): List<NodePackageBasicInfo> {
      // A reply that isn't an object is skipped and gives an empty list, not an error.
      if (myReader.peek() != JsonToken.BEGIN_OBJECT) {
        myReader.skipValue()
        return emptyList()
      }
      myReader.beginObject()
      while (myReader.hasNext()) {
        val name = myReader.nextName()
        if ("objects" == name) {
          readObjects()
        }
        else {
          myReader.skipValue()
        }
      }
      myReader.endObject()
      // Returns a copy, so the reader's working list is not handed out.
      return myResult.toList()
    }

    fun readObjects() {
      if (myReader.peek() != JsonToken.BEGIN_ARRAY) {
        myReader.skipValue()
        return
      }
      myReader.beginArray()
      while (myReader.hasNext()) {
        readObject()
      }
      myReader.endArray()
    }

    fun readObject() {
      if (myReader.peek() != JsonToken.BEGIN_OBJECT) {
        myReader.skipValue()
        return
      }
      myReader.beginObject()
      while (myReader.hasNext()) {
        val name = myReader.nextName()
        if ("package" == name) {
          // Null results from readPackageInfo are dropped, and other fields of the entry are
          // skipped.
          myResult.addIfNotNull(NpmRegistryServiceImpl.readPackageInfo(myReader))
        }
        else {
          myReader.skipValue()
        }
      }
      myReader.endObject()
    }
  }
}
