/*
 * Checks the npm registry service against contents registered for given URLs. Each mapping is tied
 * to a disposable that is released after every test. The tests cover search URLs and parsing,
 * paging, cached version lists, and fetching a package.json by version, range or tag.
 */
package com.intellij.javascript.nodejs.npm.registry

import com.intellij.javascript.nodejs.packageJson.NodePackageBasicInfo
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.util.Condition
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.util.concurrent.TimeUnit

class NpmRegistryServiceTest {
  private val disposable = Disposer.newDisposable()
  /**
   * The application is started before the service instance is looked up.
   */
  private val service = ApplicationImpl.start(true).let { NpmRegistryService.instance }

  @AfterEach
  fun tearDown() = Disposer.dispose(disposable)

  /**
   * Registers the text returned for a URL until the test's disposable is released.
   */
  private fun serve(url: String, json: String) = NpmRegistryServiceImpl.addTestUrlContents(url, json, disposable)

  private fun search(query: NpmRegistryService.SearchQuery, limit: Int, filter: Condition<NodePackageBasicInfo?> = Condition { true }) =
    runBlockingCancellable { service.findPackages(query, limit, filter).toList() }.map { it!!.name }

  @Test
  fun `full-text and name-prefix search`() {
    val fullText = NpmRegistryService.fullTextSearch("dom")
    serve(fullText.getQueryUrl(0, 3), """{"objects": [{"package": {"name": "react-dom", "description": "DOM"}}, {"package": {"name": "jsdom"}}], "total": 2}""")
    // For a limit of 2, the page requested is the one served with size 3, one more than the limit.
    assertEquals(listOf("react-dom", "jsdom"), search(fullText, 2))

    val prefix = NpmRegistryService.namePrefixSearch("rea")
    serve(prefix.getQueryUrl(0, 2), """[{"package": {"name": "react"}}, {"package": {"name": "react-dom"}}]""")
    // Only one name is kept although the page holds two, because the limit is 1.
    assertEquals(listOf("react"), search(prefix, 1))
  }

  @Test
  fun `paging skips duplicates and filtered packages and stops on a short page`() {
    // A batch size of 2 makes the search fetch pages at offsets 0, 2 and 4.
    val query = object : NpmRegistryService.SearchQuery("a") {
      override fun getQueryUrl(from: Int, limit: Int) = "https://search.test/?from=$from&size=$limit"
      override fun getMaxQueryBatchSize() = 2
      override fun parseContent(content: String) = NpmjsComSearchService.createSearchQuery("a").parseContent(content)
    }
    serve(query.getQueryUrl(0, 2), """[{"name": "a1"}, {"name": "a2"}]""")
    serve(query.getQueryUrl(2, 2), """[{"name": "a1"}, {"name": "skip-me"}]""")
    serve(query.getQueryUrl(4, 2), """[{"name": "a3"}]""")
    // Page one gives a1 and a2. Page two adds nothing, since a1 is a duplicate and skip-me is
    // filtered out. Page three holds only a3, which is shorter than 2, so paging stops although 10
    // were allowed.
    assertEquals(listOf("a1", "a2", "a3"), search(query, 10, Condition { it!!.name != "skip-me" }))
  }

  @Test
  fun `prefix search of a short scoped name falls back to npmjs com`() {
    // The name is percent-encoded, and size 7 is from plus limit (2 + 5), since the URL carries no
    // offset.
    assertEquals("https://www.npmjs.com/search/suggestions?q=%40ab%2Fcd&size=7", NpmRegistryService.namePrefixSearch("@ab/cd").getQueryUrl(2, 5))
  }

  @Test
  fun `registry prefix search reads rows of name and description`() {
    val infos = NamePrefixSearchQuery("re").parseContent("""{"total_rows": 2, "rows": [{"key": ["react", "UI"], "value": 1}, {"key": [null]}, {"key": ["redux", null]}]}""")
    // Each row's key gives the name, then the description. The row with a null name is dropped,
    // and a null description stays null.
    assertEquals(listOf(NodePackageBasicInfo("react", "UI"), NodePackageBasicInfo("redux", null)), infos)
  }

  @Test
  fun `versions are fetched once and cached`() {
    // A separate disposable lets this URL be withdrawn before the test ends.
    val disposableOfMapping = Disposer.newDisposable()
    NpmRegistryServiceImpl.addTestUrlContents("https://registry.npmjs.org/left-pad",
      """{"name": "left-pad", "dist-tags": {"latest": "1.3.0", "next": "2.0.0-rc.1"}, "versions": {"1.2.0": {}, "1.3.0": {}, "2.0.0-rc.1": {}, "bad": {}}}""",
      disposableOfMapping)
    assertNull(service.getCachedPackageVersions("left-pad"))
    val versions = service.asyncUpdateAndGetPackageVersions("left-pad").blockingGet(10, TimeUnit.SECONDS)!!
    // The key "bad" is not a version and is left out; the rest keep their order.
    assertEquals(listOf("1.2.0", "1.3.0", "2.0.0-rc.1"), versions.versions.map { it.rawVersion })
    assertEquals("2.0.0-rc.1", versions.findVersionByDistTag("next")?.rawVersion)
    Disposer.dispose(disposableOfMapping)
    // With the URL withdrawn, both lookups still return the same versions, so the result comes
    // from the cache.
    assertEquals(versions, runBlockingCancellable { service.getCachedOrFetchPackageVersions("left-pad") })
    assertEquals(versions, service.getCachedOrFetchPackageVersionsFuture("left-pad").get())
  }

  @Test
  fun `package json of a version, a range and a tag`() {
    val metadata = """{"name": "is-number", "dist-tags": {"latest": "7.0.0"},
      "versions": {"6.0.0": {"version": "6.0.0"}, "6.1.0": {"version": "6.1.0"}, "7.0.0": {"version": "7.0.0"}}}"""
    serve("https://registry.npmjs.org/is-number/7.0.0", """{"name": "is-number", "version": "7.0.0"}""")
    serve("https://registry.npmjs.org/is-number", metadata)
    serve("https://registry.npmjs.org/@scope%2Fis-number", metadata)
    fun version(name: String, versionOrRange: String) =
      runBlockingCancellable { service.fetchPackageJson(name, versionOrRange) }?.get("version")?.asString
    assertEquals("7.0.0", version("is-number", "7.0.0"))
    // Both 6.0.0 and 6.1.0 match ^6.0.0, and the higher one is returned.
    assertEquals("6.1.0", version("is-number", "^6.0.0"))
    assertNull(version("is-number", "^8.0.0"))
    // The scoped name's slash is encoded as %2F in the metadata URL, and the tag resolves through
    // dist-tags.
    assertEquals("7.0.0", version("@scope/is-number", "latest"))
    // a caller cancelled during the fetch stops there: no null result it would take for a missing package
    var fetched = false
    // cancel() here cancels the launched job itself before the fetch starts. A child's
    // cancellation does not fail runBlocking, and join waits for the job to end.
    runBlocking { launch { cancel(); service.fetchPackageJson("is-number", "7.0.0"); fetched = true }.join() }
    assertFalse(fetched)
  }
}
