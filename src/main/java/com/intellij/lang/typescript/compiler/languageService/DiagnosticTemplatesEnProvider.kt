/*
 * Resolves a per-version English diagnostic messages JSON file and returns templates from it
 * through an in-memory cache. getTemplates asks getDownloadedPath for a local path. That method
 * first checks the last recorded download outcome, then looks for the file in the system cache
 * directory. Only after both checks does it download the file on an IO coroutine while blocking
 * the caller. Each outcome is kept in one volatile field, and the cache parses the path with
 * getCodeToTemplate.
 */
package com.intellij.lang.typescript.compiler.languageService

import com.intellij.lang.javascript.boilerplate.GithubDownloadUtil
import com.intellij.lang.typescript.compiler.languageService.DiagnosticTemplatesMemoryCache.GetCriteria
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.progress.runBlockingMaybeCancellable
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.intellij.util.io.HttpRequests
import java.io.IOException
import java.net.HttpURLConnection
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.isRegularFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.CoroutineScope
import com.google.gson.JsonElement
import com.google.gson.JsonParser

@Service(Service.Level.PROJECT)
internal class DiagnosticTemplatesEnProvider(val cs: CoroutineScope) {
  companion object {
    // Maps each numeric diagnostic code in the json file to its message template
    fun getCodeToTemplate(file: Path): Sequence<Pair<Int, String>> {
      // The sequence is lazy, so the file is opened and parsed only when a consumer starts
      // iterating, and read or parse errors surface there.
      return sequence {
        val root: JsonElement = Files.newBufferedReader(file).use { JsonParser.parseReader(it) }
        if (!root.isJsonObject) {
          logger<DiagnosticTemplatesEnProvider>().error("Not json object: $file")
          return@sequence
        }

        for ((jsonKey: String, jsonVal: JsonElement) in root.asJsonObject.entrySet()) {
          if (jsonVal.isJsonObject &&
              jsonVal.asJsonObject.has("code") &&
              jsonVal.asJsonObject["code"].isJsonPrimitive) {
            val code = jsonVal.asJsonObject["code"].asJsonPrimitive
            // For example, {"msg": {"code": "1005"}} yields (1005, "msg"), while a non-numeric
            // string code falls through to the error log.
            if (code.isNumber || (code.isString && code.asString.toIntOrNull() != null)) {
              yield(Pair(if (code.isNumber) code.asInt else code.asString.toInt(), jsonKey))
              continue
            }
          }
          // Bad entries are logged and skipped, and iteration goes on with the next key.
          logger<DiagnosticTemplatesEnProvider>().error("In $file unexpected json value=$jsonVal with key=$jsonKey")
        }
      }
    }
  }

  private val myCache: DiagnosticTemplatesMemoryCache = DiagnosticTemplatesMemoryCache { getCodeToTemplate(it) }

  private class DownloadedFile(
    val version: String,
    val status: DownloadStatus,
  )

  private sealed class DownloadStatus {}

  private class SuccessfullyDownloaded(val file: Path) : DownloadStatus()

  private object VersionNotFound : DownloadStatus()

  /**
   * The failure time in epoch milliseconds lets getDownloadedPath wait before retrying.
   */
  private class DownloadFailed(val whenMs: Long) : DownloadStatus()

  private val myCacheSubdir = "typescript-diag-message-parser"
  private val myDownloadRetryIntervalMs = 20 * 1000
  /**
   * Remembers only the most recent version's outcome, so asking for another version ignores it and
   * then overwrites it.
   */
  @Volatile
  private var myDownloadedFile: DownloadedFile? = null

  private fun getDownloadedPath(version: String): Path? {
    val downloadedFile = myDownloadedFile
    if (downloadedFile != null && downloadedFile.version == version) {
      when (val status = downloadedFile.status) {
        is SuccessfullyDownloaded -> if (status.file.isRegularFile()) {
          return status.file
        }
        is VersionNotFound -> return null
        // A failed download is retried only after the retry interval has passed
        is DownloadFailed -> {
          val retryAt = status.whenMs + myDownloadRetryIntervalMs
          // For example, a failure at 1000 ms gives retryAt 21000, so a call at 15000 returns null
          // and a call at 21000 or later tries again.
          if (retryAt > System.currentTimeMillis()) return null
        }
      }
    }

    // The version is in the file name, so each version gets its own cached file.
    val downloadedPath = Paths.get(PathManager.getSystemPath(), myCacheSubdir, "diagnosticMessages-en-${version}.json")
    if (downloadedPath.isRegularFile()) {
      myDownloadedFile = DownloadedFile(version, SuccessfullyDownloaded(downloadedPath))
      return downloadedPath
    }

    return runBlockingMaybeCancellable {
      cs.async(Dispatchers.IO) {
        return@async try {
          // Serializes downloads across all project instances of this service
          synchronized(Companion) {
            // Checked again inside the lock so a file finished by another instance while this one
            // waited is not downloaded twice.
            if (!downloadedPath.isRegularFile()) {
              // The registry URL's ${version} placeholder is replaced by the requested version.
              GithubDownloadUtil.downloadAtomically(null, Registry.stringValue("ts.highlightCodeInErrorTooltips.diagnosticMessages.url")
                .replace("\${version}", version), downloadedPath.toFile(), "microsoft", "TypeScript")
            }
          }

          myDownloadedFile = DownloadedFile(version, SuccessfullyDownloaded(downloadedPath))
          downloadedPath
        } catch (e: IOException) {
          // A 404 records VersionNotFound, which is not retried while that version stays recorded,
          // and any other IOException records a timed failure.
          if ((e.cause as? HttpRequests.HttpStatusException)?.statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
            myDownloadedFile = DownloadedFile(version, VersionNotFound)
          } else {
            myDownloadedFile = DownloadedFile(version, DownloadFailed(System.currentTimeMillis()))
          }

          null
        }
      }.await()
    }
  }

  @RequiresBackgroundThread
  fun getTemplates(version: String, getCriteria: GetCriteria): List<String> {
    // Without a local file, callers get an empty list.
    val downloadedPath = getDownloadedPath(version) ?: return emptyList()

    return myCache.getTemplates(downloadedPath, getCriteria)
  }
}
