/*
 * Queries the npm registry for search results, for the package.json of one version, and for a
 * package's full version and dist-tag list. Search pages through doFetchPackages and drops
 * repeated names. fetchPackageJson either requests a version URL directly or downloads full
 * metadata and scans it as a stream. Version lists are fetched once per package through a shared
 * Deferred in myRunningFutures and cached for ten minutes in a soft map. Every request goes
 * through fetchUrl, which runs on a dispatcher limited to two parallel requests and, in unit-test
 * mode, reads files registered with addTestUrl* instead of the network. The deprecated blocking,
 * Promise and Future methods wrap the coroutine versions.
 */
package com.intellij.javascript.nodejs.npm.registry

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.intellij.javascript.nodejs.npm.AvailablePackageVersions
import com.intellij.javascript.nodejs.packageJson.NodePackageBasicInfo
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.checkCanceled
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.progress.runBlockingMaybeCancellable
import com.intellij.openapi.util.Condition
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.io.FileUtil
import com.intellij.util.TimeoutUtil
import com.intellij.util.containers.CollectionFactory
import com.intellij.util.io.HttpRequests
import com.intellij.util.io.URLUtil
import com.intellij.util.text.SemVer
import com.intellij.webcore.util.JsonUtil
import com.vdurmont.semver4j.Requirement
import com.vdurmont.semver4j.Semver
import org.jetbrains.annotations.TestOnly
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.future.asCompletableFuture
import java.io.File
import java.io.IOException
import java.io.StringReader
import java.nio.charset.StandardCharsets
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.function.Consumer
import kotlin.math.min

/**
 * Fetch jobs are started in the service's own scope cs, so they keep running after the caller that
 * started them stops waiting.
 */
class NpmRegistryServiceImpl(private val cs: CoroutineScope) : NpmRegistryService() {
  /**
   * Soft values can be collected under memory pressure, so a lookup may miss even within ten
   * minutes; a stored entry may hold null versions after a failed fetch.
   */
  private val myVersionsCache = CollectionFactory.createConcurrentSoftMap<String?, TimestampedVersions>()
  /**
   * In-flight version fetches keyed by package name, so concurrent callers await one request; each
   * entry is removed when its job finishes.
   */
  private val myRunningFutures = ConcurrentHashMap<String?, Deferred<AvailablePackageVersions?>>()

  private class TimestampedVersions(val versions: AvailablePackageVersions?) {
    // Taken when the fetch finishes and the entry is built; nanoTime is monotonic, so the age
    // check is unaffected by wall-clock changes.
    val createTimeNano: Long = System.nanoTime()
  }

  @Deprecated("Migrate code to use coroutines")
  @Throws(IOException::class, ProcessCanceledException::class)
  override fun findPackages(
    indicator: ProgressIndicator?,
    searchQuery: SearchQuery,
    limit: Int,
    filter: Condition<NodePackageBasicInfo?>,
    consumer: Consumer<NodePackageBasicInfo?>,
  ) {
    // Results are buffered until the whole search ends, so the consumer only runs afterwards, on
    // the calling thread.
    val result: MutableList<NodePackageBasicInfo?> = ArrayList<NodePackageBasicInfo?>()
    runBlockingCancellable {
      findPackages(searchQuery, limit, filter).collect {
        result.add(it)
      }
    }
    result.forEach { consumer.accept(it) }
  }

  override fun findPackages(
    searchQuery: SearchQuery,
    limit: Int,
    filter: Condition<NodePackageBasicInfo?>
  ): Flow<NodePackageBasicInfo> = channelFlow {
    // Caps repeated names across all pages; without it a registry that keeps returning the same
    // entries would loop forever.
    val maxDupCount = 50
    // Over-requests slightly, since filtered or duplicate entries are not counted: limit 250 gives
    // a margin of 3.
    val limitMargin = 1 + limit / 100
    val queryLimit = searchQuery.getMaxQueryBatchSize()
    val all: MutableSet<String?> = HashSet<String?>()
    var found = 0
    var skip = 0
    var dupCount = 0
    while (found < limit) {
      checkCanceled()
      // Example: limit 250, found 0, batch size 100 gives min(100, 253) = 100; with found 240 it
      // gives min(100, 13) = 13.
      val localLimit = min(queryLimit, limit - found + limitMargin)
      val results = doFetchPackages(searchQuery, skip, localLimit)
      // skip advances by the raw page size, including duplicates and filtered entries, so the next
      // page starts right after this one.
      skip += results.size
      for (i in results.indices) {
        val info = results[i]
        val name = info.name
        // A name already seen on an earlier page is not sent again and only counts toward the
        // duplicate cap.
        if (all.add(name)) {
          if (filter.value(info)) {
            send(info)
            found++
            if (found >= limit) {
              break
            }
          }
        }
        else {
          ++dupCount
        }
      }
      // A page shorter than requested means the registry has nothing more for this query.
      if (results.size < localLimit) {
        // no more results
        break
      }
      // dupCount is cumulative over every page, not reset per page.
      if (dupCount > maxDupCount) {
        LOG.warn("Found over $maxDupCount duplicated packages with query: $searchQuery. Stopping to preserve infinite loop.")
        break
      }
    } // while
  }

  @Deprecated("Migrate code to use suspend version of the method", ReplaceWith("runBlockingCancellable { fetchPackageJson(packageName, versionOrRange) }", imports = ["com.intellij.openapi.progress.runBlockingCancellable"]))
  override fun fetchPackageJson(
    packageName: String,
    versionOrRange: String,
    indicator: ProgressIndicator?,
  ): JsonObject? {
    return runBlockingMaybeCancellable {
      fetchPackageJson(packageName, versionOrRange)
    }
  }

  override suspend fun fetchPackageJson(packageName: String, versionOrRange: String): JsonObject? {
    var vor = versionOrRange
    // An empty version means any version.
    if (vor.isEmpty()) {
      vor = "*"
    }
    // An exact version parses here; otherwise the text is tried as an npm range, and a failure
    // (for example a dist-tag such as "next") leaves req null.
    val version = SemVer.parseFromText(vor)
    var req: Requirement? = null
    if (version == null) {
      try {
        req = Requirement.buildNPM(vor)
      }
      catch (ignored: Exception) {
      }
    }

    // When set, the version is resolved from the dist-tags in the full metadata instead of by
    // range matching.
    var useDistTag = false
    // Run fetch package.json of specific version: https://registry.npmjs.org/<packageName>/<versionOrRange> .
    // The variable defined whether the request can be run on specific (<packageName>/<versionOrRange>) or full metadata request is needed
    var versionSuffix: String? = null
    val packagePath: String
    // Scoped names: an exact version becomes the "=1.2.3" suffix, a valid range is passed as the
    // suffix, and "latest" or other text is resolved through dist-tags.
    if (packageName.startsWith("@")) {
      if (version != null) {
        versionSuffix = "=$vor"
      }
      else if ("latest" == vor) {
        useDistTag = true
      }
      else {
        if (req != null) {
          versionSuffix = vor
        }
        else {
          useDistTag = true
        }
      }
      // Only the part after the leading @ is encoded, so the @ stays literal in the path.
      packagePath = "@" + URLUtil.encodeURIComponent(packageName.substring(1))
    }
    else {
      // Unscoped names: an exact version, "latest" or unparsable text go straight into the URL;
      // only a valid range leaves the suffix null. Example: "1.2.3" requests /name/1.2.3, "next"
      // requests /name/next, "^1.2.0" downloads full metadata.
      if (version != null) {
        versionSuffix = vor
      }
      else if ("latest" == vor || req == null) {
        versionSuffix = vor
      }
      packagePath = URLUtil.encodeURIComponent(packageName)
    }

    // With no suffix, the whole metadata document must be downloaded and the matching version
    // picked locally.
    val needsMetadata = versionSuffix == null
    val url = "https://registry.npmjs.org/" + packagePath + (if (needsMetadata) "" else "/" + versionSuffix)
    val startNano = System.nanoTime()
    return try {
      val content = fetchUrl(url, null)
      val result: JsonObject?
      if (needsMetadata) {
        // found.rawVersion is the exact key under "versions" used in the second pass; no matching
        // version returns null without parsing further.
        val found = (if (useDistTag) findDistTag(content, vor) else findHighestPackageVersion(content, vor)) ?: return null
        // The content is streamed a second time, this time to extract the chosen version's object.
        result = JsonReader(StringReader(content)).use { reader -> loadPackageJson(reader, found.rawVersion) }
      }
      else {
        // A direct version request answers with a single version document; a non-object reply
        // fails the cast and ends in the catch below as null.
        result = JsonParser.parseString(content) as JsonObject
      }
      if (LOG.isDebugEnabled) {
        LOG.debug("Loaded package.json for " + packageName + " in " + TimeoutUtil.getDurationMillis(startNano) + "ms")
      }
      result
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (e: Exception) {
      // Network, HTTP-status and parse failures all end up here and yield null.
      LOG.info("Failed to fetch package.json from $url", e)
      null
    }
  }

  override fun getCachedPackageVersions(packageName: String): AvailablePackageVersions? {
    val cache = myVersionsCache.get(packageName)
    // An entry is fresh for ten minutes after its fetch finished; stale entries stay in the map
    // but are ignored until a new fetch overwrites them.
    if (cache != null && (cache.createTimeNano + TimeUnit.MINUTES.toNanos(10) > System.nanoTime())) {
      return cache.versions
    }
    return null
  }

  @Deprecated("Migrate code to use coroutines")
  override fun asyncUpdateAndGetPackageVersions(packageName: String): Promise<AvailablePackageVersions?> {
    val promise: AsyncPromise<AvailablePackageVersions?> = AsyncPromise<AvailablePackageVersions?>()
    // The promise is completed from the shared fetch job; a job failure becomes the promise error.
    cs.launch {
      val job = getOrCreateVersionsFetchJob(packageName)
      try {
        promise.setResult(job.await())
      }
      catch (e: Exception) {
        promise.setError(e)
      }
    }
    return promise
  }

  @Deprecated("Migrate code to use coroutines")
  override fun getCachedOrFetchPackageVersions(indicator: ProgressIndicator?, packageName: String): AvailablePackageVersions {
    val cache = getCachedPackageVersions(packageName)
    if (cache != null) return cache
    val future = getOrCreateVersionsFetchJob(packageName).asCompletableFuture()
    var versions: AvailablePackageVersions? = null
    // With an indicator, the future is polled every 100 ms so that cancelling the indicator
    // returns an empty result without cancelling the shared job.
    if (indicator != null) {
      while (true) {
        try {
          versions = future.get(100, TimeUnit.MILLISECONDS)
          break
        }
        catch (ignored: TimeoutException) {
          if (indicator.isCanceled) return AvailablePackageVersions.createEmpty()
        }
        catch (ignored: Exception) {
          break
        }
      }
    }
    else {
      try {
        // Without an indicator this blocks until the shared job completes; failures are swallowed.
        versions = future.get()
      }
      catch (ignore: Exception) {
      }
    }

    return if (versions != null) versions else AvailablePackageVersions.createEmpty()
  }

  override suspend fun getCachedOrFetchPackageVersions(packageName: String): AvailablePackageVersions {
    getCachedPackageVersions(packageName)?.let { return it }
    // A null result from a failed fetch is turned into an empty version list.
    return getOrCreateVersionsFetchJob(packageName).await() ?: AvailablePackageVersions.createEmpty()
  }

  @Deprecated("Migrate code to use coroutines")
  override fun getCachedOrFetchPackageVersionsFuture(packageName: String): Future<AvailablePackageVersions?> {
    val cache = getCachedPackageVersions(packageName)
    return if (cache != null) CompletableFuture.completedFuture<AvailablePackageVersions?>(cache) else getOrCreateVersionsFetchJob(packageName).asCompletableFuture()
  }

  private fun getOrCreateVersionsFetchJob(packageName: String?): Deferred<AvailablePackageVersions?> {
    // computeIfAbsent gives one job per package name, so callers arriving during a fetch share its
    // result.
    return myRunningFutures.computeIfAbsent(packageName) { packageName ->
      cs.async {
        try {
          val versions: AvailablePackageVersions? = fetchPackageVersions(packageName)
          // The result is cached before the job leaves myRunningFutures, so later callers find it
          // in the cache instead of starting a new request.
          myVersionsCache.put(packageName, TimestampedVersions(versions))
          versions
        }
        finally {
          // Runs on success, failure or cancellation, so a failed fetch can be retried by the next
          // call.
          myRunningFutures.remove(packageName)
        }
      }
    }
  }

  companion object {
    private const val USER_AGENT = "JetBrains IDE"

    private val LOG: Logger = Logger.getInstance(NpmRegistryServiceImpl::class.java)

    /**
     * Computed once when the companion is initialized; with no application it is false.
     */
    private val IS_UNIT_TEST: Boolean = ApplicationManager.getApplication()?.isUnitTestMode ?: false
    /**
     * The mapping table exists only in unit-test mode; the test registration methods dereference
     * it with !!, so they need that mode.
     */
    private val ourTestUrlMappings: MutableMap<String, String?>? = if (IS_UNIT_TEST) ConcurrentHashMap<String, String?>() else null

    // At most two registry requests run at the same time.
    private val npmRegistryDispatcher = Dispatchers.IO.limitedParallelism(2)

    /**
     * Fetches one page of search results, starting skip entries in, with at most limit entries.
     */
    private suspend fun doFetchPackages(
      searchQuery: SearchQuery,
      skip: Int,
      limit: Int
    ): List<NodePackageBasicInfo> {
      val url = searchQuery.getQueryUrl(skip, limit)
      val startNano = System.nanoTime()
      try {
        val content = fetchUrl(url, null)
        val infos = searchQuery.parseContent(content)
        // Counted only for the debug message below.
        val exactPrefixes = infos.count { it.name.startsWith(searchQuery.myText) }
        if (LOG.isDebugEnabled) {
          LOG.debug("Found ${infos.size} packages ($exactPrefixes with '${searchQuery.myText}' prefix) in ${TimeoutUtil.getDurationMillis(startNano)}ms ($url)")
        }
        return infos
      }
      catch (e: IOException) {
        // An IOException is rethrown with the query added to its message; other exceptions pass
        // through unchanged.
        throw IOException("Failed to fetch packages for " + searchQuery + ": " + e.message, e)
      }
    }

    /**
     * Parses the whole metadata into AvailablePackageVersions and looks the tag up there; the
     * caller treats a null result as no match.
     */
    @Throws(IOException::class)
    private fun findDistTag(content: String, distTag: String): SemVer? {
      return JsonReader(StringReader(content)).use { reader ->
        val versions = AvailablePackageVersions.parseFromPackageMetadata(reader)
        versions.findVersionByDistTag(distTag)
      }
    }

    /**
     * Streams the top-level object and reads only the keys of "versions", keeping the highest key
     * that satisfies the npm range. Example: "^1.2.0" over 1.1.0, 1.2.5, 1.3.0 and 2.0.0 picks
     * 1.3.0.
     */
    @Throws(IOException::class)
    private fun findHighestPackageVersion(content: String, range: String): SemVer? {
      val req = Requirement.buildNPM(range)
      var highest: Semver? = null
      JsonReader(StringReader(content)).use { reader ->
        reader.beginObject()
        while (reader.hasNext()) {
          val name = reader.nextName()
          if ("versions" != name) {
            reader.skipValue()
            continue
          }
          reader.beginObject()
          while (reader.hasNext()) {
            try {
              // Keys that are not valid npm semver are ignored by the catch below.
              val v = Semver(reader.nextName(), Semver.SemverType.NPM)
              if (req.isSatisfiedBy(v) && (highest == null || v.isGreaterThan(highest))) {
                highest = v
              }
            }
            catch (ignored: Exception) {
            }
            // Skips the version's document whether or not its key parsed, keeping the reader at
            // the next key.
            reader.skipValue()
          }
          // Other fields after "versions" are never read.
          break
        }
      }
      // Converting through the original text keeps the key exactly as it appears in the document,
      // which loadPackageJson then matches.
      return if (highest != null) SemVer.parseFromText((highest).getOriginalValue()) else null
    }

    /**
     * Returns the object stored under the exact key version inside "versions", or null if that
     * field or key is absent; the reader is left mid-document for the caller to close.
     */
    @Throws(IOException::class)
    private fun loadPackageJson(reader: JsonReader, version: String?): JsonObject? {
      reader.beginObject()
      while (reader.hasNext()) {
        val name = reader.nextName()
        if ("versions" != name) {
          reader.skipValue()
          continue
        }
        reader.beginObject()
        while (reader.hasNext()) {
          val v = reader.nextName()
          if (version == v) {
            // parseReader consumes only the next value, which is that version's object.
            return JsonParser.parseReader(reader) as JsonObject
          }
          reader.skipValue()
        }
        break
      }
      return null
    }

    @JvmStatic
    @TestOnly
    fun addTestUrlContents(url: String, contents: String, parentDisposable: Disposable) {
      // The contents are written to a temp file and the URL is mapped to it; mapping the same URL
      // twice throws.
      val tempFile = FileUtil.createTempFile("npm-suggestion", ".json")
      FileUtil.writeToFile(tempFile, contents)
      if (ourTestUrlMappings!!.put(url, tempFile.getPath()) != null) {
        throw IllegalStateException("Existent mapping for " + url)
      }
      // The mapping is removed when parentDisposable is disposed, so tests can register the same
      // URL again later.
      Disposer.register(parentDisposable) { ourTestUrlMappings.remove(url) }
    }

    @JvmStatic
    @TestOnly
    fun addTestUrlMapping(url: String, localFile: String, parentDisposable: Disposable) {
      if (ourTestUrlMappings!!.put(url, localFile) != null) {
        throw IllegalStateException("Existent mapping for " + url)
      }
      Disposer.register(parentDisposable) { ourTestUrlMappings.remove(url) }
    }

    @JvmStatic
    @TestOnly
    fun addTestUrlMappings(mappings: MutableMap<String, String?>, parentDisposable: Disposable) {
      for (entry in mappings.entries) {
        // A null path in the map fails the !! here.
        addTestUrlMapping(entry.key, entry.value!!, parentDisposable)
      }
    }

    /**
     * Requests the abbreviated metadata. A 404 yields an empty list, which is then cached like any
     * result; other failures are logged and return null.
     */
    private suspend fun fetchPackageVersions(packageName: String?): AvailablePackageVersions? {
      val startNano = System.nanoTime()
      try {
        val content = fetchPackageMetadata(packageName!!, true)
        val versions = JsonReader(StringReader(content)).use { reader ->
          AvailablePackageVersions.parseFromPackageMetadata(reader)
        }

        if (LOG.isDebugEnabled) {
          val distTags = versions.distTags
          LOG.debug("Found " + distTags.size + " dist-tags, " + versions.versions.size + " versions for " + packageName + " in " + TimeoutUtil.getDurationMillis(startNano) + "ms")
        }

        return versions
      }
      catch (e: HttpRequests.HttpStatusException) {
        if (e.statusCode == 404) { // package is not found
          LOG.info(String.format("Package '%s' is not found", packageName), e)
          return AvailablePackageVersions.createEmpty()
        }
        logFetchException(packageName, getPackageMetadataUrl(packageName), e)
      }
      catch (e: Exception) {
        logFetchException(packageName, getPackageMetadataUrl(packageName), e)
      }

      return null
    }

    @Throws(IOException::class)
    @JvmStatic
    fun fetchPackageMetadataSync(packageName: String, abbreviated: Boolean): String {
      // Blocking wrapper for callers outside coroutines.
      return runBlockingMaybeCancellable {
        fetchPackageMetadata(packageName, abbreviated)
      }
    }

    @JvmStatic
    suspend fun fetchPackageMetadata(packageName: String, abbreviated: Boolean): String {
      val url = getPackageMetadataUrl(packageName)
      // the abbreviated form is requested through the Accept header
      return fetchUrl(url, if (abbreviated) "application/vnd.npm.install-v1+json; q=1.0, application/json; q=0.8, */*" else null)
    }

    /**
     * Encodes the name the same way as fetchPackageJson: for a scoped name only the part after @
     * is encoded.
     */
    private fun getPackageMetadataUrl(packageName: String?): String {
      val packagePath = if (packageName!!.startsWith("@"))
        "@" + URLUtil.encodeURIComponent(packageName.substring(1))
      else
        URLUtil.encodeURIComponent(
          packageName
        )
      return "https://registry.npmjs.org/" + packagePath
    }

    private fun logFetchException(packageName: String?, url: String?, e: Exception) {
      val message = "Failed to fetch '" + packageName + "' package versions from " + url
      val app: Application? = ApplicationManager.getApplication()
      // In unit-test mode the failure is logged at error level, so it is not silently ignored in
      // tests.
      if (app?.isUnitTestMode == true) {
        LOG.error(message, e)
      }
      else {
        LOG.info(message, e)
      }
    }

    @Throws(IOException::class)
    private suspend fun fetchUrl(url: String, mimeType: String?): String {
      // Every registry request runs on IO threads, and at most two run at the same time.
      return withContext(npmRegistryDispatcher) {
        if (IS_UNIT_TEST) {
          // An unmapped URL throws from inside computeIfAbsent and leaves the map unchanged; a
          // mapped value is a local file path.
          val mappedUrl = ourTestUrlMappings!!.computeIfAbsent(url) { url0 ->
            throw IllegalStateException(
              "URL " + url0 + " is not mapped to local resource. Use NpmRegistryServiceImpl.addTestUrlContents or NpmRegistryServiceImpl.addTestUrlMapping(s) to provide contents for the URL."
            )
          }!!
          FileUtil.loadFile(File(mappedUrl), StandardCharsets.UTF_8)
        }
        else {
          // Requests gzip and sends the fixed user agent; mimeType, when non-null, goes into the
          // Accept header.
          HttpRequests.request(url)
            .userAgent(USER_AGENT)
            .accept(mimeType)
            .gzip(true)
            .readString(null)
        }
      }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun readPackageInfo(reader: JsonReader): NodePackageBasicInfo? {
      if (reader.peek() != JsonToken.BEGIN_OBJECT) {
        reader.skipValue()
        return null
      }
      reader.beginObject()
      var name: String? = null
      var description: String? = null
      while (reader.hasNext()) {
        val propName = reader.nextName()
        if ("name" == propName) {
          name = JsonUtil.nextStringOrSkip(reader)
        }
        else if ("description" == propName) {
          description = JsonUtil.nextStringOrSkip(reader)
        }
        else {
          reader.skipValue()
        }
      }
      // Consumes the closing brace so the reader is positioned at the next array element.
      reader.endObject()
      return if (name != null) NodePackageBasicInfo(name, description) else null
    }
  }
}
