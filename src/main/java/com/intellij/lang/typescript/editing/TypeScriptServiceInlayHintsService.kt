/*
 * Renders TypeScript inlay hints in open editors from a queue of requests that one background
 * consumer coroutine drains. Callers enqueue RenderHintsRequest objects. The consumer batches
 * requests that arrive within the shortest pending delay and processes only the last one.
 * Processing works in order: it checks that hints are enabled, picks a text range, builds hints
 * from the TypeScript service and then its own hints, and applies each set on the EDT under a
 * separate source id. Each step compares the document's modification stamp with the one read at
 * the start; a mismatch gives FileModified, and the request is enqueued again as a copy.
 */
package com.intellij.lang.typescript.editing

import com.intellij.codeInsight.hints.InlayHintsSettings
import com.intellij.codeInsight.hints.declarative.DeclarativeInlayHintsSettings
import com.intellij.codeInsight.hints.declarative.HintFormat
import com.intellij.codeInsight.hints.declarative.HintMarginPadding
import com.intellij.codeInsight.hints.declarative.InlayTreeSink
import com.intellij.codeInsight.hints.declarative.InlineInlayPosition
import com.intellij.codeInsight.hints.declarative.SharedBypassCollector
import com.intellij.codeInsight.hints.declarative.impl.DeclarativeInlayHintsPass
import com.intellij.codeInsight.hints.declarative.impl.InlayData
import com.intellij.codeInsight.hints.declarative.impl.InlayTreeSinkImpl
import com.intellij.lang.javascript.psi.ecma6.ES6TaggedTemplateExpression
import com.intellij.lang.typescript.compiler.TypeScriptService
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.InlayHintItem
import com.intellij.lang.typescript.editing.TypeScriptServiceInlayHintsService.RenderHintsRequestState.Done
import com.intellij.lang.typescript.editing.TypeScriptServiceInlayHintsService.RenderHintsRequestState.InProgress
import com.intellij.lang.typescript.editing.TypeScriptServiceInlayHintsService.RenderHintsRequestState.Waiting
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.smartReadAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.blockingContext
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.pointers.VirtualFilePointer
import com.intellij.openapi.vfs.pointers.VirtualFilePointerManager
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.SyntaxTraverser
import com.intellij.util.concurrency.annotations.RequiresReadLock
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import org.jetbrains.annotations.TestOnly

/**
 * Project-level service; the injected scope cs hosts the consumer job, so the job is cancelled
 * together with that scope.
 */
@Service(Service.Level.PROJECT)
class TypeScriptServiceInlayHintsService(
  val project: Project,
  val cs: CoroutineScope,
) {

  /**
   * delayMillis is how long the consumer keeps waiting for further requests before it processes a
   * batch; wholeFile makes the target range the whole document instead of the visible area.
   */
  class RenderHintsRequest(val file: VirtualFile, val delayMillis: Int, @TestOnly val wholeFile: Boolean = false) {
    /**
     * Volatile because the consumer writes it on Dispatchers.Default while other threads read it;
     * it moves from Waiting to InProgress to Done.
     */
    @TestOnly
    @Volatile
    var state = Waiting

    @TestOnly @Volatile
    var stateChanged: ((RenderHintsRequestState) -> Unit)? = null

    @TestOnly @Volatile
    var lastCopy: RenderHintsRequest? = null

    /**
     * The copy starts again in Waiting, and lastCopy lets an observer follow the rescheduled
     * request.
     */
    internal fun copy(): RenderHintsRequest {
      lastCopy = RenderHintsRequest(file, delayMillis, wholeFile)
      return lastCopy!!
    }
  }

  enum class RenderHintsRequestState { Waiting, InProgress, Done }

  /**
   * A capacity of Int.MAX_VALUE makes this an unlimited channel, so trySend is never refused for
   * lack of room.
   */
  internal val myQueue = Channel<RenderHintsRequest>(Int.MAX_VALUE)

  init {
    // A failure other than cancellation is logged and the consumer is started again, so the queue
    // does not stop being drained.
    startRequestsConsumerJob().invokeOnCompletion { e ->
      if (e != null && e !is CancellationException) {
        myLog.error("Exception in inlay hints requests consumer job, restarting", e)
        startRequestsConsumerJob() // restart job
      }
    }
  }

  private fun startRequestsConsumerJob() = cs.launch(Dispatchers.Default) {
    val iter = myQueue.iterator()
    // Each pass takes one request, gathers everything that arrives within the delay window, and
    // renders only the newest request of the batch, since it reflects the latest demand for the
    // same editor state.
    iterRequests@ while (iter.hasNext()) {
      val request = iter.next()
      val restRequests = collectRequestsWithinShortestDelay(request.delayMillis)
      val requests = listOf(request) + restRequests

      // Parent of the file pointer made in getFilePointerAndEditor; disposing it in finally limits
      // the pointer's life to this batch.
      val disposable = Disposer.newDisposable()
      try {
        processRequest(requests.last(), disposable) {
          setRequestsState(requests, InProgress)
        }
      } catch (e: Throwable) {
        // Errors are logged and not rethrown, so one failing batch does not end the loop.
        if (e !is ControlFlowException && e !is CancellationException) {
          myLog.error("Exception processing inlay requests", e)
        }
      } finally {
        Disposer.dispose(disposable)
        // Every request in the batch ends as Done, also when processing returned early or threw.
        setRequestsState(requests, Done)
      }
    }
  }

  private fun setRequestsState(requests: List<RenderHintsRequest>, state: RenderHintsRequestState) {
    for (request in requests) {
      request.state = state
      // The callback runs after the field is set, so a listener that reads state sees the new
      // value.
      request.stateChanged?.invoke(state)
    }
  }

  /**
   * Must be called from the consumer job only (it pulls elements form the channel on its own)
   */
  private suspend fun collectRequestsWithinShortestDelay(initialDelayMs: Int): List<RenderHintsRequest> {
    var startedNs = System.nanoTime()
    var delayNs = TimeUnit.MILLISECONDS.toNanos(initialDelayMs.toLong())
    val requests = ArrayList<RenderHintsRequest>()
    // The loop ends when the remaining time runs out with no new request; a non-positive timeout
    // makes withTimeoutOrNull return null at once.
    while (true) {
      val request = withTimeoutOrNull(remainingDelayNs(delayNs, startedNs).toDuration(DurationUnit.NANOSECONDS)) { myQueue.receive() }
                    ?: break
      requests += request

      // if new delay is smaller than remaining time of the previous delay, restart the countdown with the new delay
      val requestDelayNs = TimeUnit.MILLISECONDS.toNanos(request.delayMillis.toLong())
      // Example: the first request has a 500 ms delay and a 100 ms request arrives 50 ms later.
      // 450 ms remain, which is more than 100, so the countdown restarts with 100 ms; if nothing
      // arrives within it, the batch holds both requests.
      if (requestDelayNs < remainingDelayNs(delayNs, startedNs)) {
        startedNs = System.nanoTime()
        delayNs = requestDelayNs
      }
    }
    return requests
  }

  fun enqueueRenderHints(request: RenderHintsRequest) {
    // The send result is ignored; with unlimited capacity it fails only on a closed channel.
    myQueue.trySend(request)
  }

  /**
   * [disposable] is the parent of the file pointer created for the request's file.
   */
  private suspend fun processRequest(request: RenderHintsRequest, disposable: Disposable, setRequestStateInProgress: () -> Unit) {
    // If the file is invalid or not shown in a selected text editor, nothing is rendered and state
    // stays Waiting until the consumer sets Done.
    val filePointerAndEditor = getFilePointerAndEditor(request.file, disposable) ?: return
    val (filePointer, editor) = filePointerAndEditor
    // Baseline stamp: every later step compares against it to detect edits made while hints were
    // being computed.
    val beforeTimeStamp = readAction { editor.document.modificationStamp }

    setRequestStateInProgress()

    // Service hints are applied before own hints are built, so each source's inlays replace only
    // that source's previous set.
    val result = isServiceHintsEnabled(filePointer, editor).map { enabled ->
      if (enabled) {
        getTargetTextRange(editor, request.wholeFile, beforeTimeStamp).map { textRange ->
          buildServerInlayData(editor, beforeTimeStamp, filePointer, textRange).map {
            applyInlayData(editor, beforeTimeStamp, filePointer, serviceSourceId, it)
          }.map {
            buildOwnInlayData(editor, beforeTimeStamp, filePointer, textRange)
          }.map {
            applyInlayData(editor, beforeTimeStamp, filePointer, ownSourceId, it)
          }
        }
      } else {
        // Hints are disabled: clear the service hints first, then the own hints
        applyInlayData(editor, beforeTimeStamp, filePointer, serviceSourceId, emptyList()).map {
          applyInlayData(editor, beforeTimeStamp, filePointer, ownSourceId, emptyList())
        }
      }
    }

    // Only FileModified reschedules; the copy keeps the same delay, while Ok and
    // FileOrEditorUnavailable end the request.
    when (result) {
      is Ok -> {
      }
      is FileModified -> {
        // reschedule the request, so user will not wait for the next hints
        enqueueRenderHints(request.copy())
      }
      is FileOrEditorUnavailable -> {
      }
    }
  }

  private suspend fun getFilePointerAndEditor(file: VirtualFile, disposable: Disposable): Pair<VirtualFilePointer, Editor>? = readAction {
    if (!file.isValid) return@readAction null
    // The pointer is registered on the caller's disposable before the editor check, so it is
    // disposed even when null is returned.
    val filePointer = VirtualFilePointerManager.getInstance().create(file, disposable, null)
    val editor = FileEditorManager.getInstance(project).getSelectedEditor(file) as? TextEditor ?: return@readAction null
    val editorActual = editor.editor ?: return@readAction null
    filePointer to editorActual
  }

  /**
   * Example: visible range 1000..2000 with fraction 0.5 gives delta 500 and range 500..2500,
   * clamped to 0 and the document length. A negative registry value is clamped to 0, leaving the
   * plain visible range.
   */
  internal suspend fun getTargetTextRange(editor: Editor, wholeFile: Boolean, beforeTimeStamp: Long): MyResult<TextRange> {
    if (wholeFile || testHints) {
      return Ok(TextRange(0, editor.document.textLength))
    } else {
      return getVisibleRange(editor, beforeTimeStamp).let {
        if (it is Ok) {
          val visibleRange = it.value
          // compute the range of the visible screen plus a lookahead fraction around it
          val lookaheadFraction = max(0.0, Registry.doubleValue("typescript.service.provideInlayHints.screenLookaheadFraction"))
          val lookaheadDelta = (visibleRange.length * lookaheadFraction).toInt()
          val newStartOffset = max(0, visibleRange.startOffset - lookaheadDelta)
          val newEndOffset = min(editor.document.textLength, visibleRange.endOffset + lookaheadDelta)

          Ok(TextRange(newStartOffset, newEndOffset))
        } else it
      }
    }
  }

  /**
   * Runs on the EDT because the selected editors and the visible area are UI state.
   */
  private suspend fun getVisibleRange(editor: Editor, beforeTimeStamp: Long): MyResult<TextRange> = withContext(Dispatchers.EDT) {
    if (editor.isDisposed) {
      return@withContext FileOrEditorUnavailable()
    }

    val editorManager = blockingContext {
      FileEditorManager.getInstance(project)
    }
    val isEditorOpened = editorManager
      .selectedEditors
      .any { fileEditor ->
        (fileEditor as? TextEditor)?.editor == editor
      }
    if (!isEditorOpened) {
      return@withContext FileOrEditorUnavailable()
    }
    if (editor.document.modificationStamp != beforeTimeStamp) {
      // Document has been changed since this request.
      return@withContext FileModified()
    }
    val visibleRange = editor.calculateVisibleRange()
    // A visible range ending past the document means the view no longer matches the text, so it is
    // treated as a modification.
    if (visibleRange.endOffset > editor.document.textLength) {
      return@withContext FileModified()
    }
    Ok(visibleRange)
  }

  /**
   * Goes negative once the delay has passed.
   */
  private fun remainingDelayNs(delayNs: Long, startedNs: Long): Long = delayNs - (System.nanoTime() - startedNs)

  @RequiresReadLock
  private fun psiFileBlocking(filePointer: VirtualFilePointer, editor: Editor): PsiFile? {
    val virtualFile = filePointer.file ?: return null
    return if (editor.isDisposed || editor.virtualFile != virtualFile) null
    else PsiManager.getInstance(project).findFile(virtualFile)
  }

  private suspend fun findPsiFile(filePointer: VirtualFilePointer, editor: Editor): PsiFile? = readAction {
    psiFileBlocking(filePointer, editor)
  }

  private suspend fun isServiceHintsEnabled(filePointer: VirtualFilePointer, editor: Editor): MyResult<Boolean> {
    if (!InlayHintsSettings.instance().hintsEnabledGlobally()) {
      return Ok(false)
    }
    val file = findPsiFile(filePointer, editor) ?: return FileOrEditorUnavailable()
    return Ok(project.service<TypeScriptInlayHintsSupportedService>().isSupported(file))
  }

  private suspend fun <T> myReadAction(
    beforeTimeStamp: Long,
    filePointer: VirtualFilePointer,
    editor: Editor,
    body: (file: PsiFile) -> T,
  ): MyResult<T> = try {
    // smartReadAction waits until indexing is done before running body, which the PSI work in body
    // can rely on.
    smartReadAction(project) {
      val file = psiFileBlocking(filePointer, editor)
                 ?: return@smartReadAction FileOrEditorUnavailable()
      if (file.fileDocument.modificationStamp != beforeTimeStamp) {
        FileModified()
      } else {
        Ok(body(file))
      }
    }
  } catch (_: CancellationException) {
    // Any cancellation of this read, including the caller's own, is turned into FileModified, so
    // processRequest enqueues the request again.
    FileModified() // reschedule the request, so the user will not wait for the next hints
  }

  /**
   * Hints are collected per source id, so service hints and own hints stay separate sets when
   * applied.
   */
  private fun createSink(sourceId: String): InlayTreeSinkImpl = InlayTreeSinkImpl(
    sourceId, emptyMap(), false, false, TypeScriptServiceInlayHintsService::class.java, sourceId
  )

  internal suspend fun buildServerInlayData(
    editor: Editor,
    beforeTimeStamp: Long,
    filePointer: VirtualFilePointer,
    textRange: TextRange,
  ): MyResult<List<InlayData>> = myReadAction(beforeTimeStamp, filePointer, editor) { file ->
    val serviceHints = runBlockingCancellable {
      val typeScriptService = TypeScriptService.getForFile(project, file.virtualFile) ?: return@runBlockingCancellable null
      typeScriptService.getInlayHints(file, textRange)
    } ?: return@myReadAction emptyList()

    val sink = createSink(serviceSourceId)
    for (hintItem in serviceHints) {
      // Lets a pending write action cancel this read between hints.
      ProgressManager.checkCanceled()
      buildHintFromServiceItem(hintItem, editor.document, file, sink)
    }
    sink.finish()
  }

  internal suspend fun buildOwnInlayData(
    editor: Editor,
    beforeTimeStamp: Long,
    filePointer: VirtualFilePointer,
    textRange: TextRange,
  ): MyResult<List<InlayData>> = myReadAction(beforeTimeStamp, filePointer, editor) { psiFile ->

    val settings = DeclarativeInlayHintsSettings.getInstance()

    // Compared with true because the setting may be null; chain hints are built only when the
    // provider is explicitly enabled.
    val chainsCollector = if (settings.isProviderEnabled("ts.chain.hints") == true) {
      // A collector that is not a SharedBypassCollector becomes null, and chain hints are then
      // skipped.
      TypeScriptDeclarativeMethodChainInlayProvider { true }.createCollector(psiFile, editor) as? SharedBypassCollector
    } else null

    val taggedParamHintsProvider =
      TypeScriptInlayParameterHintsProvider { element -> element is ES6TaggedTemplateExpression }

    val sink = createSink(ownSourceId)
    // Only elements in the target range are visited, matching the range sent to the service.
    val iter = SyntaxTraverser.psiTraverser(psiFile).onRange(textRange).iterator()
    for (element in iter) {
      ProgressManager.checkCanceled()
      chainsCollector?.collectFromElement(element, sink)

      val taggedHints = taggedParamHintsProvider.getParameterHints(element)
      for (hint in taggedHints) {
        // Tagged template hints use the parameter hint format and keep the provider's own choice
        // of which side of the offset they attach to.
        sink.addPresentation(InlineInlayPosition(hint.offset, hint.relatesToPrecedingText), null, null, parameterHintFormat) {
          text(hint.text)
        }
      }
    }
    sink.finish()
  }

  internal suspend fun applyInlayData(
    editor: Editor,
    beforeTimeStamp: Long,
    filePointer: VirtualFilePointer,
    sourceId: String,
    inlayData: List<InlayData>,
  ): MyResult<Unit> {
    // On the EDT the PSI file and the stamp are checked again just before applying, so hints
    // computed for older text are never shown.
    return withContext(Dispatchers.EDT) {
      findPsiFile(filePointer, editor) ?: return@withContext FileOrEditorUnavailable()
      if (editor.document.modificationStamp != beforeTimeStamp) {
        return@withContext FileModified()
      }
      // Replaces the editor's current inlays for sourceId with inlayData; an empty list removes
      // them.
      DeclarativeInlayHintsPass.applyInlayData(editor, project, inlayData, sourceId)
      Ok(Unit)
    }
  }

  companion object {
    internal val serviceSourceId = TypeScriptServiceInlayHintsService::class.java.name

    /**
     * A separate id so own hints can be replaced without touching service hints.
     */
    internal val ownSourceId = TypeScriptServiceInlayHintsService::class.java.name + "_own"

    private val myLog = logger<TypeScriptServiceInlayHintsService>()

    /**
     * When true, getTargetTextRange always uses the whole document.
     */
    internal var testHints = false

    /**
     * @param parentDisposable resets testHints to false when disposed
     */
    @TestOnly
    @JvmStatic
    fun testInlayHints(parentDisposable: Disposable) {
      testHints = true
      Disposer.register(parentDisposable) { testHints = false }
    }
  }
}

/**
 * Parameter hints get an extra horizontal margin compared with the default format.
 */
private val parameterHintFormat: HintFormat = HintFormat.getDefault().withHorizontalMargin(HintMarginPadding.MarginAndSmallerPadding)

/**
 * A hint of the service at its 1-based line and offset: a parameter name before its argument, a type or an enum
 * value after what it belongs to. With interactive hints the service leaves the text empty and sends it in parts.
 */
private fun buildHintFromServiceItem(item: InlayHintItem, document: Document, file: PsiFile, sink: InlayTreeSink) {
  // A non-empty text is preferred; otherwise the display parts are joined in order. With neither,
  // no hint is added.
  val hintText = item.text?.ifEmpty { null } ?: item.displayParts?.joinToString("") { it.text } ?: return
  val line = item.position.line - 1
  if (line !in 0 until document.lineCount) return
  val offset = min(document.getLineStartOffset(line) + item.position.offset - 1, document.getLineEndOffset(line))
  // A parameter hint attaches to the text after it, and any other kind attaches to the text before
  // it.
  val isParameter = item.kind == "Parameter"
  sink.addPresentation(InlineInlayPosition(offset, !isParameter), null, null, if (isParameter) parameterHintFormat else HintFormat.getDefault()) {
    text(hintText)
  }
}
