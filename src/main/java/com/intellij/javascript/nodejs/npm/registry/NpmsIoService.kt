/*
 * Builds npms.io search queries, choosing between the suggestions endpoint and the paged search
 * endpoint, and parses both response shapes. createSearchQuery first splits the text into an
 * optional scope and a name; rejected text yields null so the caller can fall back to another
 * service. Suggestions are used only when requested and the text has no scope. The search endpoint
 * gets a "scope:" qualifier plus the name, along with real from/size paging. A suggestions
 * response is a bare array of entries, while a search response is an object whose "results" array
 * holds them; in both, each entry's "package" value goes to readPackageInfo.
 */
package com.intellij.javascript.nodejs.npm.registry

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.intellij.javascript.nodejs.packageJson.NodePackageBasicInfo
import com.intellij.openapi.util.Pair
import com.intellij.util.containers.addIfNotNull
import com.intellij.util.io.URLUtil
import java.io.IOException
import java.io.StringReader
import kotlin.jvm.JvmStatic
import kotlin.math.min

object NpmsIoService {
  @JvmStatic
  fun createSearchQuery(text: String, preferSuggestions: Boolean): NpmRegistryService.SearchQuery? {
    // Returning null here is what makes namePrefixSearch fall back to npmjs.com.
    val scopeAndName = parseScopeAndName(text) ?: return null
    val pkgScope: String? = scopeAndName.first
    val pkgName: String = scopeAndName.second
    // Scoped text always goes to the search endpoint, since only that query carries the scope
    // qualifier.
    val suggestions = preferSuggestions && pkgScope == null
    return object : NpmRegistryService.SearchQuery(text) {
      override fun getQueryUrl(from: Int, limit: Int): String {
        // Like the npmjs.com endpoint, suggestions take no offset, so size is from + limit and the
        // full text is sent as typed.
        if (suggestions) {
          return "https://api.npms.io/v2/search/suggestions" +
                 "?q=" + URLUtil.encodeURIComponent(text) +
                 "&size=" + (from + limit)
        }
        // trimEnd removes the trailing space left by an empty name: "@babel/core" becomes
        // "scope:babel core", while "@babel/" becomes "scope:babel".
        val query = if (pkgScope != null) "scope:$pkgScope $pkgName".trimEnd() else pkgName
        return "https://api.npms.io/v2/search" +
               "?q=" + URLUtil.encodeURIComponent(query) +
               "&from=" + from +
               "&size=" + limit
      }

      override fun getMaxQueryBatchSize(): Int {
        return 100
      }

      @Throws(IOException::class)
      override fun parseContent(content: String): List<NodePackageBasicInfo> {
        return JsonReader(StringReader(content)).use { SearchResultsReader(it, suggestions).read() }
      }

      override fun toString(): String {
        return "'$text*' (powered by npms.io)"
      }
    }
  }

  private fun parseScopeAndName(text: String): Pair<String?, String>? {
    if (text.startsWith("@")) {
      val slashInd = text.indexOf('/', 1)
      // For "@types/node" the slash is at 6, giving scope "types" and name "node", which is
      // accepted.
      if (slashInd != -1) {
        val scope = text.substring(1, slashInd)
        val name = text.substring(min(slashInd + 1, text.length))
        // a scoped name that is non-empty but shorter than 4 characters gives no query
        if (name.isNotEmpty() && name.length < 4) return null
        return Pair.create(scope, name)
      }
    }
    // Text without a leading "@", or "@" text with no slash after it, is searched whole with no
    // scope.
    return Pair.create<String?, String>(null, text)
  }

  /**
   * Like the npmjs.com reader, this one accumulates into myResults, so each instance is meant for
   * one read call.
   */
  private class SearchResultsReader(
    private val myReader: JsonReader,
    private val mySuggestions: Boolean,
  ) {
    private val myResults: MutableList<NodePackageBasicInfo> = mutableListOf()

    @Throws(IOException::class)
    fun read(): List<NodePackageBasicInfo> {
      // A search response must be an object; only its "results" member is read, and every other
      // member is skipped.
      if (!mySuggestions) {
        when (myReader.peek()) {
          JsonToken.BEGIN_OBJECT -> {
            myReader.beginObject()
            while (myReader.hasNext()) {
              val name = myReader.nextName()
              if ("results" == name) readSearchResults()
              else myReader.skipValue()
            }
            myReader.endObject()
          }
          else -> {
            myReader.skipValue()
            return listOf()
          }
        }
      }
      else {
        // A suggestions response is the entry array itself, with no wrapping object.
        readSearchResults()
      }
      return myResults.toList()
    }

    @Throws(IOException::class)
    fun readSearchResults() {
      when (myReader.peek()) {
        JsonToken.BEGIN_ARRAY -> {
          myReader.beginArray()
          while (myReader.hasNext()) {
            readPackageProp()
          }
          myReader.endArray()
        }
        else -> myReader.skipValue()
      }
    }

    @Throws(IOException::class)
    fun readPackageProp() {
      when (myReader.peek()) {
        JsonToken.BEGIN_OBJECT -> {
          myReader.beginObject()
          while (myReader.hasNext()) {
            val propName = myReader.nextName()
            // Each entry contributes only its "package" member; a null from readPackageInfo adds
            // nothing.
            if ("package" == propName) {
              myResults.addIfNotNull(NpmRegistryServiceImpl.readPackageInfo(myReader))
            }
            else {
              myReader.skipValue()
            }
          }
          myReader.endObject()
        }
        else -> myReader.skipValue()
      }
    }
  }
}
