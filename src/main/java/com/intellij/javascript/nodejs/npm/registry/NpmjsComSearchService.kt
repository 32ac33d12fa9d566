/*
 * Builds prefix search queries against the npmjs.com suggestions endpoint and parses its JSON
 * response. The response is expected to be a top-level array, each element of which is passed to
 * NpmRegistryServiceImpl.readPackageInfo; any other top-level value yields an empty list.
 */
package com.intellij.javascript.nodejs.npm.registry

import com.google.common.collect.ImmutableList
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.intellij.javascript.nodejs.packageJson.NodePackageBasicInfo
import com.intellij.util.containers.addIfNotNull
import com.intellij.util.io.URLUtil
import java.io.IOException
import java.io.StringReader
import kotlin.jvm.JvmStatic

object NpmjsComSearchService {
  @JvmStatic
  fun createSearchQuery(text: String): NpmRegistryService.SearchQuery {
    return object : NpmRegistryService.SearchQuery(text) {
      /**
       * The endpoint takes no offset, so size covers everything up to the end of the batch: from =
       * 100 and limit = 100 requests size = 200.
       */
      override fun getQueryUrl(from: Int, limit: Int): String {
        return "https://www.npmjs.com/search/suggestions" +
               "?q=" + URLUtil.encodeURIComponent(text) +
               "&size=" + (from + limit)
      }

      override fun getMaxQueryBatchSize(): Int {
        return 100
      }

      @Throws(IOException::class)
      override fun parseContent(content: String): List<NodePackageBasicInfo> {
        // use closes the reader even when parsing throws.
        return JsonReader(StringReader(content)).use { SearchResultsReader(it).read() }
      }

      override fun toString(): String {
        return "'$text*' (Prefix)"
      }
    }
  }

  /**
   * Results accumulate in myResults, so each instance is meant for a single read call.
   */
  private class SearchResultsReader(private val myReader: JsonReader) {
    private val myResults: MutableList<NodePackageBasicInfo> = mutableListOf()

    @Throws(IOException::class)
    fun read(): List<NodePackageBasicInfo> {
      when (myReader.peek()) {
        JsonToken.BEGIN_ARRAY -> {
          myReader.beginArray()
          while (myReader.hasNext()) {
            // Elements for which readPackageInfo returns null are dropped.
            myResults.addIfNotNull(NpmRegistryServiceImpl.readPackageInfo(myReader))
          }
          myReader.endArray()
        }
        else -> {
          // Skipping consumes the unexpected value before the empty list is returned.
          myReader.skipValue()
          return ImmutableList.of()
        }
      }
      return myResults.toList()
    }
  }
}
