package com.intellij.lang.javascript.boilerplate

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.util.io.HttpRequests
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/** Downloads of files kept in GitHub repositories. */
object GithubDownloadUtil {
  /**
   * Downloads the url into the file, which appears whole or not at all; a failure is an IOException whose cause is
   * the request's failure (an HttpRequests.HttpStatusException for an HTTP error).
   */
  @JvmStatic
  @Throws(IOException::class)
  fun downloadAtomically(indicator: ProgressIndicator?, url: String, outputFile: File, userName: String, repositoryName: String) {
    val text = try {
      // The whole body is read before any file is touched, so a failed request leaves outputFile
      // unchanged.
      HttpRequests.request(url).readString(indicator)
    }
    catch (e: IOException) {
      logger<GithubDownloadUtil>().warn("Cannot download $url: $e")
      throw IOException("Cannot download $url of $userName/$repositoryName", e)
    }
    Files.createDirectories(outputFile.toPath().parent)
    // The temp file sits in the target folder so that the move stays on one file system.
    val temp = Files.createTempFile(outputFile.toPath().parent, outputFile.name, ".tmp")
    Files.writeString(temp, text)
    // ATOMIC_MOVE throws where the file system cannot rename atomically, rather than copying.
    Files.move(temp, outputFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
  }
}
