package com.intellij.lang.javascript.service

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import com.intellij.lang.javascript.integration.JSAnnotationError
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceCommand
import com.intellij.lang.javascript.service.protocol.LocalFilePath
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.util.Function
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.function.Supplier

object JSLanguageServiceUtil {
  /**
   * Set with the system property "js.language.service.timeout.disabled" to debug a service: commands then wait for
   * their answers without limit.
   */
  @JvmField
  val TIMEOUT_DISABLED: Boolean = java.lang.Boolean.getBoolean("js.language.service.timeout.disabled")

  /**
   * Ten seconds, used by getModerateTimeout unless timeouts are disabled.
   */
  private const val MODERATE_TIMEOUT_MILLS = 10_000L

  /**
   * The time in ms to wait for the service; negative means no limit.
   */
  @JvmStatic
  fun getTimeout(): Long = if (TIMEOUT_DISABLED) -1 else JSLanguageServiceCommand.COMMAND_TIMEOUT_MILLS

  /**
   * The time in ms for a step that should finish soon, such as telling the service a file was opened.
   */
  @JvmStatic
  fun getModerateTimeout(): Long = if (TIMEOUT_DISABLED) Long.MAX_VALUE else MODERATE_TIMEOUT_MILLS

  /**
   * Service requests wait for a process, so they must not block the event thread.
   */
  @JvmStatic
  fun assertServiceRequestAllowed() {
    // This only logs an error; the request still goes on.
    if (ApplicationManager.getApplication().isDispatchThread) {
      JSLanguageServiceQueue.Holder.LOGGER.error("Language service requests are not allowed on the event thread")
    }
  }

  /**
   * Gson for service payloads: a [LocalFilePath] is written as its path string, mapped by [toServicePath], and read
   * back through [fromServicePath].
   */
  @JvmStatic
  fun createGson(toServicePath: Function<String, String>, fromServicePath: Function<String, String>): Gson =
    GsonBuilder().registerTypeAdapter(LocalFilePath::class.java, object : TypeAdapter<LocalFilePath?>() {
      override fun write(out: JsonWriter, value: LocalFilePath?) {
        // Every path goes through toServicePath, and a null path object is written as JSON null.
        if (value == null) out.nullValue() else out.value(toServicePath.`fun`(value.path))
      }

      override fun read(reader: JsonReader): LocalFilePath? {
        // A JSON null is read back as null, because nextString would throw on a null token.
        if (reader.peek() == JsonToken.NULL) {
          reader.nextNull()
          return null
        }
        return LocalFilePath.create(fromServicePath.`fun`(reader.nextString()))
      }
    }).create()

  @JvmStatic
  fun getGson(service: JSLanguageService): Gson = JSLanguageServiceQueue.SharedGson.GSON

  /**
   * The path the service knows the file by.
   */
  @JvmStatic
  fun normalizeNameAndPath(file: VirtualFile): String = FileUtil.toSystemIndependentName(file.path)

  /**
   * The text with the line separators of the file on disk, so offsets match the file the service reads.
   */
  @JvmStatic
  fun convertLineSeparatorsToFileOriginal(project: Project, text: CharSequence, file: VirtualFile): CharSequence {
    val separator = file.detectedLineSeparator
    // Text with "\n" separators, or from a file whose separator is unknown, is returned unchanged.
    if (separator == null || separator == "\n") return text
    // With "\r\n", "a\nb" becomes "a\r\nb", which is one char longer for each line break.
    return text.toString().replace("\n", separator)
  }

  class ElementInfo(val element: PsiElement?, val range: TextRange?)

  /**
   * The range of the document an error covers, and the element at its start; null when the error has no position.
   */
  @JvmStatic
  fun getElementInfo(file: PsiFile, document: Document, error: JSAnnotationError): ElementInfo? =
    getElementInfo(file, document, error.line, error.column, error.endLine, error.endColumn)

  /** The range between two 0-based positions of the document, and the element at its start; null when it starts outside. */
  @JvmStatic
  fun getElementInfo(file: PsiFile, document: Document, line: Int, column: Int, endLine: Int, endColumn: Int): ElementInfo? {
    /**
     * A start line before the first line or after the last gives no range.
     */
    if (line < 0 || line >= document.lineCount) return null
    val start = offsetOf(document, line, column)
    /**
     * An end line before the start line or past the last line gives an empty range at start. An
     * end that is earlier in the line than start is raised to start, so the range is never
     * negative.
     */
    val end = if (endLine < line || endLine >= document.lineCount) start else maxOf(start, offsetOf(document, endLine, endColumn))
    return ElementInfo(file.findElementAt(start), TextRange(start, end))
  }

  /**
   * The column is clamped to its line: a negative column counts as 0, and one past the end becomes
   * the line end. For example, a line starting at 100 with 5 chars and column 9 gives 105.
   */
  private fun offsetOf(document: Document, line: Int, column: Int): Int =
    minOf(document.getLineStartOffset(line) + maxOf(column, 0), document.getLineEndOffset(line))

  /**
   * Waits up to [timeoutMs] for the future, checking for cancellation every [stepMs]; null on timeout or failure.
   */
  @JvmStatic
  @JvmOverloads
  fun <T> awaitFuture(future: Future<T>?, timeoutMs: Int, stepMs: Int = 10, indicator: ProgressIndicator? = null): T? {
    if (future == null) return null
    // The deadline uses nanoTime, so changes to the wall clock do not move it.
    val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs.toLong())
    while (true) {
      try {
        // Polling in steps of stepMs lets a cancellation end the wait within about one step.
        return future.get(stepMs.toLong(), TimeUnit.MILLISECONDS)
      }
      catch (e: TimeoutException) {
        // On cancellation this throws ProcessCanceledException to the caller instead of returning
        // null.
        if (indicator != null) indicator.checkCanceled() else ProgressManager.checkCanceled()
        // The deadline is checked only after a step times out, so the wait can run up to one step
        // past timeoutMs. A timeoutMs of 0 still waits one step.
        if (System.nanoTime() >= deadline) return null
      }
      catch (e: ExecutionException) {
        // The failure is logged only at debug level; the caller sees nothing but null.
        JSLanguageServiceQueue.Holder.LOGGER.debug("Service request failed", e.cause)
        return null
      }
    }
  }

  /**
   * Runs [action] in a read action, as the service's callers do on background threads.
   */
  @JvmStatic
  fun <T> nonBlockingReadActionWithTimeout(action: Supplier<T>): T = ReadAction.compute<T, RuntimeException> { action.get() }
}
