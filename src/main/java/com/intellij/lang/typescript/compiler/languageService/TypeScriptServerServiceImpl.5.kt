package com.intellij.lang.typescript.compiler.languageService

import com.intellij.lang.javascript.integration.JSAnnotationError
import com.intellij.lang.javascript.service.JSLanguageServiceQueue
import com.intellij.lang.javascript.service.normalizedNameAndPath
import com.intellij.lang.javascript.service.withScopedServiceTraceSpan
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceAnswer
import com.intellij.lang.javascript.service.protocol.LocalFilePath.Companion.asLocalFilePath
import com.intellij.lang.typescript.compiler.TypeScriptCompilerService
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.GeterrRequest
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptGetProjectErrCommand
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptDiagnosticsResponse
import com.intellij.openapi.progress.runBlockingMaybeCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.future.asCompletableFuture
import kotlinx.coroutines.withTimeout
import org.jetbrains.annotations.TestOnly

open class TypeScriptServerServiceImpl(project: Project) : TypeScriptCompilerService(project) {

  private class ReceivedDiagnosticInfo(
    val kind: DiagnosticEventKind,
    val errors: List<JSAnnotationError>,
  )

  // Diagnostic channels of the geterr requests currently waiting, per file
  private val myPendingChannels = ConcurrentHashMap<VirtualFile, List<Channel<ReceivedDiagnosticInfo>>>()

  suspend fun geterrForFile(file: PsiFile, delay: Int, timeout: Int): List<JSAnnotationError>? {
    return doGeterr(file, timeout) {
      // Resends every file that still has a waiting request along with this one, so a new geterr
      // does not leave earlier callers without diagnostics; distinct() drops the duplicate when
      // this file is already pending.
      val filePaths = (myPendingChannels.keys + file.virtualFile)
        .distinct()
        .mapNotNull { file -> normalizedNameAndPath(file)?.asLocalFilePath() }
        .toTypedArray()

      sendCommandSuspending(GeterrRequest(filePaths, delay))
    }
  }

  private suspend fun geterrForProject(file: PsiFile, timeout: Int, path: String): List<JSAnnotationError>? {
    return doGeterr(file, timeout) {
      sendCommandSuspending(TypeScriptGetProjectErrCommand(path))
    }
  }

  @TestOnly
  fun testGeterrForFile(file: PsiFile, delay: Int, timeout: Int): CompletableFuture<List<JSAnnotationError>?> = runBlockingMaybeCancellable {
    async { geterrForFile(file, delay, timeout) }.asCompletableFuture()
  }

  private suspend fun doGeterr(
    file: PsiFile,
    timeout: Int,
    sendRequest: suspend () -> JSLanguageServiceQueue.CommandResult?,
  ): List<JSAnnotationError>? = withScopedServiceTraceSpan(this, "geterr") {
    val document = PsiDocumentManager.getInstance(project).getDocument(file) ?: return@withScopedServiceTraceSpan null
    // The modification stamp taken now lets collectDiagnostics judge results against the document
    // version the request was made for.
    val timestampOnRequest = document.modificationStamp
    val channel = Channel<ReceivedDiagnosticInfo>(capacity = Channel.UNLIMITED)

    // Registers this request's channel before the request is sent, so diagnostics pushed back for
    // the file while the command is still in flight are not dropped.
    myPendingChannels.compute(file.virtualFile) { _, list -> (list ?: emptyList()) + channel }
    var cancelCommand: (() -> Unit)? = null
    try {
      val commandResult = sendRequest()
      cancelCommand = commandResult?.cancelCommand

      withTimeout(timeout.toLong()) {
        collectDiagnostics(channel, document, timestampOnRequest)
      }
    }
    catch (err: Throwable) {
      // The cancel callback is only known once sendRequest has returned; a failure or timeout
      // after that point cancels the command before rethrowing.
      cancelCommand?.invoke()
      throw err
    }
    finally {
      // Closing and unregistering in finally runs on success, timeout and cancellation alike, so
      // no channel stays in the map after its request ends.
      channel.close()
      myPendingChannels.compute(file.virtualFile) { _, list ->
        val updatedList = list!! - channel

        // Returning null removes the key, so files with no waiting requests are not sent again by
        // later geterrForFile calls.
        if (updatedList.isEmpty()) null else updatedList
      }
    }
  }

  fun receivedDiagnosticInfo(file: VirtualFile, kind: DiagnosticEventKind, errors: List<JSAnnotationError>) {
    val errorInfo = ReceivedDiagnosticInfo(kind, errors)

    // trySend never suspends here because each channel is unlimited; a channel closed by a
    // finished request simply rejects the send.
    myPendingChannels[file]?.forEach { channel -> channel.trySend(errorInfo) }
  }

  protected fun parseGetErrorResult(answer: JSLanguageServiceAnswer, path: String): List<JSAnnotationError> {
    val element = answer.element
    val bodyProperty = element["body"]

    return when {
      // A response without a body is handled as an internal error of the service.
      bodyProperty == null -> processInternalError(element, path)
      bodyProperty.isJsonArray -> parseDiagnosticsForFile(
        path,
        gson.fromJson(bodyProperty, Array<TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnostics>::class.java),
        myProject,
        languageServiceInfo,
      )
      else -> parseAnnotationResult(gson, bodyProperty, myProject, languageServiceInfo)
    }
  }

}
