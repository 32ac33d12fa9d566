/*
 * Turns the diagnostic events of the TypeScript service into per-file errors. getPathAndErrors
 * pulls the file and its diagnostics out of an event, and the base class keeps them.
 * receivedDiagnostics hands each batch, with its kind, to the registered listeners. queueUpdate
 * gathers all kept errors for the tool window once 300 ms pass without a new update. The listener
 * list copies on write, so listeners may be added while others are being called.
 */
package com.intellij.lang.typescript.compiler.languageService

import com.google.gson.JsonObject
import com.intellij.lang.javascript.integration.JSAnnotationError
import com.intellij.lang.javascript.service.JSAnnotationErrorsFilter
import com.intellij.lang.javascript.service.JSAsyncLanguageServiceBase
import com.intellij.lang.javascript.service.JSLanguageServiceProjectErrors
import com.intellij.lang.javascript.service.JSLanguageServiceQueue
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceAnswer
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceProtocol
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptDiagnosticsResponse
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.Pair
import com.intellij.openapi.util.io.FileUtil
import com.intellij.util.Alarm
import com.intellij.util.ui.update.MergingUpdateQueue
import com.intellij.util.ui.update.Update
import java.util.concurrent.CopyOnWriteArrayList
import java.util.function.Consumer

/**
 * The errors the TypeScript service sends as diagnostic events: each file's errors go to the Problems view, and all
 * of them to the service's tool window. Listeners get every diagnostic event, suggestions included.
 */
class TypeScriptServiceProjectErrors(
  project: Project,
  @Suppress("unused") private val protocol: JSLanguageServiceProtocol,
  private val reporter: JSAsyncLanguageServiceBase.JSLanguageServiceInfoReporter,
  filter: JSAnnotationErrorsFilter,
) : JSLanguageServiceProjectErrors<JSLanguageServiceAnswer>(project, filter) {

  class ReceivedDiagnostics(val path: String, val kind: DiagnosticEventKind, val errors: List<JSAnnotationError>)

  private val myListeners = CopyOnWriteArrayList<Consumer<ReceivedDiagnostics>>()

  /**
   * Merges updates within 300 ms, is active from the start, ends with this object and runs its
   * updates on a pooled thread.
   */
  private val myUpdateQueue = MergingUpdateQueue("TypeScript project errors", 300, true, null, this, null,
                                                 Alarm.ThreadToUse.POOLED_THREAD)

  fun addReceivedDiagnosticsListener(listener: Consumer<ReceivedDiagnostics>) {
    myListeners.add(listener)
  }

  override fun getPathAndErrors(answer: JSLanguageServiceAnswer,
                                languageServiceInfo: LanguageServiceInfo?): Pair<String, List<JSAnnotationError>>? {
    // An event without an object body, or without a string file, yields null and no errors.
    val body = answer.element.get("body") as? JsonObject ?: return null
    val path = body.get("file")?.takeIf { it.isJsonPrimitive }?.asString ?: return null
    val diagnostics = JSLanguageServiceQueue.SharedGson.GSON.fromJson(
      body.get("diagnostics"), Array<TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnostics>::class.java)
    // Backslashes become slashes before the diagnostics are parsed, so the errors and the returned
    // key use the same form of the path.
    val normalizedPath = FileUtil.toSystemIndependentName(path)
    return Pair(normalizedPath, TypeScriptServerServiceImpl.parseDiagnosticsForFile(normalizedPath, diagnostics, project, languageServiceInfo))
  }

  override fun receivedDiagnostics(serviceError: ServiceError, path: String, errors: List<JSAnnotationError>) {
    // Syntax and semantic errors keep their kind; any other ServiceError is reported as a
    // suggestion.
    val kind = when (serviceError) {
      ServiceError.SYNTAX -> DiagnosticEventKind.SyntaxDiag
      ServiceError.SEMANTICS -> DiagnosticEventKind.SemanticDiag
      else -> DiagnosticEventKind.SuggestionDiag
    }
    val data = ReceivedDiagnostics(path, kind, errors)
    // Listeners run on the caller's thread, one after another, in the order they were added.
    myListeners.forEach { it.accept(data) }
  }

  /** Shows all the errors in the tool window, once the events of a burst have come. */
  override fun queueUpdate() {
    // Every update has this object as its identity, so updates queued within the merge span
    // collapse into one run.
    myUpdateQueue.queue(object : Update(this) {
      override fun run() {
        // The errors are copied under this object's lock, and the reporter gets that copy after
        // the lock is released.
        val errors = synchronized(this@TypeScriptServiceProjectErrors) { myErrors.values.flatten() + myGlobalErrors }
        reporter.logCurrentErrors(null, errors)
      }
    })
  }

  override fun cancelAllUpdates() {
    myUpdateQueue.cancelAllUpdates()
  }

  companion object {
    /** Set on a project while its TypeScript tool window is shown, which lists the project's errors. */
    @JvmField
    val TOOL_WINDOW_IS_SHOWN: Key<Boolean> = Key.create("typescript.service.tool.window.is.shown")
  }
}
