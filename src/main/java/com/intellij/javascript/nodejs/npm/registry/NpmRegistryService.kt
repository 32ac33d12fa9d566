/*
 * Defines the application-level service for querying an npm registry: searching packages, reading
 * cached or fetched version lists, and fetching a package.json for a version or range. Search
 * callers get a SearchQuery from the companion factories. A query supplies a URL for each batch, a
 * cap on the batch size and a parser for the response text, which lets an implementation page
 * through results. The ProgressIndicator, Promise and Future overloads are deprecated in favour of
 * the Flow and suspend versions.
 */
package com.intellij.javascript.nodejs.npm.registry

import com.google.gson.JsonObject
import com.intellij.javascript.nodejs.npm.AvailablePackageVersions
import com.intellij.javascript.nodejs.packageJson.NodePackageBasicInfo
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.Condition
import com.intellij.openapi.util.NlsSafe
import kotlinx.coroutines.flow.Flow
import org.jetbrains.concurrency.Promise
import java.io.IOException
import java.util.concurrent.Future
import java.util.function.Consumer
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

abstract class NpmRegistryService {
  @Deprecated("Migrate code to use findPackages method, which returns `Flow`. Parameter `indicator` is ignored.")
  @Throws(IOException::class, ProcessCanceledException::class)
  abstract fun findPackages(
    indicator: ProgressIndicator?,
    searchQuery: SearchQuery,
    limit: Int,
    filter: Condition<NodePackageBasicInfo?>,
    consumer: Consumer<NodePackageBasicInfo?>,
  )

  abstract fun findPackages(
    searchQuery: SearchQuery,
    limit: Int,
    filter: Condition<NodePackageBasicInfo?>,
  ): Flow<NodePackageBasicInfo?>

  /**
   * The result is nullable here, unlike the suspend fetching variant, whose declared return type
   * is non-null.
   */
  abstract fun getCachedPackageVersions(packageName: @NlsSafe String): AvailablePackageVersions?

  abstract suspend fun getCachedOrFetchPackageVersions(packageName: @NlsSafe String): AvailablePackageVersions

  @Deprecated("Migrate code to use suspend version of the method")
  abstract fun getCachedOrFetchPackageVersions(
    indicator: ProgressIndicator?,
    packageName: @NlsSafe String,
  ): AvailablePackageVersions

  @Deprecated("Migrate code to use suspend method getCachedOrFetchPackageVersions")
  abstract fun asyncUpdateAndGetPackageVersions(packageName: @NlsSafe String): Promise<AvailablePackageVersions?>

  @Deprecated("Migrate code to use suspend version of the method")
  abstract fun getCachedOrFetchPackageVersionsFuture(packageName: @NlsSafe String): Future<AvailablePackageVersions?>

  abstract suspend fun fetchPackageJson(packageName: @NlsSafe String, versionOrRange: @NlsSafe String): JsonObject?

  @Deprecated("Migrate code to use suspend version of the method")
  abstract fun fetchPackageJson(
    packageName: @NlsSafe String,
    versionOrRange: @NlsSafe String,
    indicator: ProgressIndicator?,
  ): JsonObject?

  abstract class SearchQuery protected constructor(@JvmField val myText: @NlsSafe String) {
    // from is the index of the first wanted result and limit the batch size, but the shown
    // implementations that have no offset parameter ask for from + limit results instead.
    abstract fun getQueryUrl(from: Int, limit: Int): String

    // Both shown implementations return 100.
    abstract fun getMaxQueryBatchSize(): Int

    // Turns a raw response body into package infos, and may throw IOException when the body cannot
    // be read as the expected JSON.
    @Throws(IOException::class)
    abstract fun parseContent(content: @NlsSafe String): List<NodePackageBasicInfo>
  }

  companion object {
    @JvmStatic
    fun fullTextSearch(text: @NlsSafe String): SearchQuery {
      return FullTextSearchQuery(text)
    }

    @JvmStatic
    fun namePrefixSearch(prefix: @NlsSafe String): SearchQuery {
      // npms.io is used unless its parser rejects the text, which happens for a scoped name of one
      // to three characters: "@types/abc" gets null from npms.io and falls back to the npmjs.com
      // suggestions query.
      return NpmsIoService.createSearchQuery(prefix, true) ?: NpmjsComSearchService.createSearchQuery(prefix)
    }

    /**
     * Looked up in the application service container on every access, with no caching in this
     * companion.
     */
    @JvmStatic
    val instance: NpmRegistryService
      get() = ApplicationManager.getApplication().service<NpmRegistryService>()
  }
}
