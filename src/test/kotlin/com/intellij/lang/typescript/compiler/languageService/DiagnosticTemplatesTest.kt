/*
 * Checks the English diagnostic template provider, which loads diagnosticMessages.json for a
 * TypeScript version from a URL given by a system property. The test reads the request log that
 * the static server prints to standard output. One download for 9.0.1, a single request for a
 * version that returns 404, no new request after a failed connection until the retry interval, and
 * the bundled fallback provider are covered. Standard output and the project are restored in
 * finally.
 */
package com.intellij.lang.typescript.compiler.languageService

import com.intellij.lang.javascript.JSTestProject
import com.intellij.lang.typescript.compiler.languageService.DiagnosticTemplatesMemoryCache.GetCriteria
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.util.Disposer
import host.startStaticServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path

/** Diagnostic message templates as plugin.xml registers their providers, downloaded from a local static server. */
class DiagnosticTemplatesTest {
  @Test
  fun `S11 templates are downloaded once and read from the system folder after, a 404 is asked once, another failure waits, the bundled folder is the fallback`() {
    val served = Files.createTempDirectory("served")
    // The code is a number for the first message and a string for the second, and both are matched
    // by a numeric GetCriteria below.
    val json = """{ "Type '{0}' is not assignable to type '{1}'.": { "category": "Error", "code": 2322 }, "Cannot find name '{0}'.": { "code": "2304" } }"""
    Files.createDirectories(served.resolve("v9.0.1")).resolve("diagnosticMessages.json").let { Files.writeString(it, json) }
    val requests = ByteArrayOutputStream()
    val out = System.out
    // Autoflush makes every printed request line reach the buffer before it is read.
    System.setOut(PrintStream(requests, true))
    val server = startStaticServer(served)
    val version = "9.0.${System.nanoTime() % 1000 + 1}" // a version no earlier run left in the system folder
    // The escaped \$ leaves "${version}" in the URL for the provider to fill in, so 9.0.1 maps to
    // "/v9.0.1/diagnosticMessages.json".
    System.setProperty("ts.highlightCodeInErrorTooltips.diagnosticMessages.url", "http://localhost:${server.address.port}/v\${version}/diagnosticMessages.json")
    val p = JSTestProject()
    try {
      // Removing the cached copy forces the first ask for 9.0.1 to download.
      Files.deleteIfExists(Path.of(PathManager.getSystemPath(), "typescript-diag-message-parser", "diagnosticMessages-en-9.0.1.json"))
      val provider = p.project.getService(DiagnosticTemplatesEnProvider::class.java)
      val type = GetCriteria(2322)
      assertEquals(listOf("Type '{0}' is not assignable to type '{1}'."), provider.getTemplates("9.0.1", type))
      assertEquals(listOf("Cannot find name '{0}'."), provider.getTemplates("9.0.1", GetCriteria(2304)))
      // A code that is not in the file gives an empty list.
      assertEquals(listOf<String>(), provider.getTemplates("9.0.1", GetCriteria(1)))
      assertEquals(listOf<String>(), provider.getTemplates(version, type))
      // Asking twice for the missing version still leaves one 404 in the log below.
      assertEquals(listOf<String>(), provider.getTemplates(version, type))
      assertEquals(listOf("GET /v9.0.1/diagnosticMessages.json 200", "GET /v$version/diagnosticMessages.json 404"), requests.toString().lines().filter { it.isNotEmpty() })

      server.stop(0)
      // With the server stopped the download fails, and the result is empty.
      assertEquals(listOf<String>(), provider.getTemplates("9.0.2", type))
      val again = startStaticServer(served, server.address.port)
      Files.move(served.resolve("v9.0.1"), served.resolve("v9.0.2"))
      assertEquals(listOf<String>(), provider.getTemplates("9.0.2", type)) // not asked again before the retry interval
      again.stop(0)
      // The log still holds only the two earlier requests.
      assertEquals(2, requests.toString().lines().count { it.isNotEmpty() })

      val fallback = ApplicationManager.getApplication().getService(DiagnosticTemplatesFallbackProvider::class.java)
      assertEquals(listOf("Type '{0}' is not assignable to type '{1}'."), fallback.getTemplates(type)) // the file the build ships
    }
    finally {
      // Restored even when an assertion fails, so later output reaches the console again.
      System.setOut(out)
      Disposer.dispose(p.project as ProjectImpl)
    }
  }
}
