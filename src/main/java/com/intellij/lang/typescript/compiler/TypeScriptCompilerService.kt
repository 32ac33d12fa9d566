/*
 * Abstract base for a TypeScript language service that answers IDE requests (navigation,
 * completion and completion details, signature help, quick info, inlay hints and type evaluation)
 * by sending commands to a server process. Most requests go through getProcess() or sendCommand
 * and return futures. Type-evaluation and inlay-hint requests instead go through the suspending
 * requestQueue. Several requests first push current document state with update or commitDocuments*
 * before querying, and inlay hints first resend the configure command whenever the hint
 * preferences changed. The last sent preferences are shared state guarded by this object's monitor
 * and cleared by resetState, while the companion object routes VFS changes and clean commands to
 * each matching service in the project.
 */
package com.intellij.lang.typescript.compiler

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.lang.javascript.JSTargetElementEvaluator
import com.intellij.lang.javascript.JavaScriptBundle
import com.intellij.lang.javascript.documentation.JSDocumentationUtils
import com.intellij.lang.javascript.evaluation.JSTypeEvaluationLocationProvider
import com.intellij.lang.javascript.psi.JSFunctionType
import com.intellij.lang.javascript.psi.JSReferenceExpression
import com.intellij.lang.javascript.psi.JSThisExpression
import com.intellij.lang.javascript.psi.resolve.JSEvaluationStatisticsCollector
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser
import com.intellij.lang.javascript.service.JSLanguageServiceBase
import com.intellij.lang.javascript.service.JSLanguageServiceProvider
import com.intellij.lang.javascript.service.JSLanguageServiceQueue
import com.intellij.lang.javascript.service.JSLanguageServiceResultContainer
import com.intellij.lang.javascript.service.JSLanguageServiceUpdateContext
import com.intellij.lang.javascript.service.JSLanguageServiceUtil
import com.intellij.lang.javascript.service.JSLanguageServiceUtil.getGson
import com.intellij.lang.javascript.service.futureWithServiceTraceSpan
import com.intellij.lang.javascript.service.normalizedNameAndPath
import com.intellij.lang.javascript.service.protocol.LocalFilePath
import com.intellij.lang.javascript.service.withScopedServiceTraceSpan
import com.intellij.lang.javascript.service.withServiceTraceSpan
import com.intellij.lang.parameterInfo.CreateParameterInfoContext
import com.intellij.lang.typescript.compiler.languageService.TypeScriptLanguageServiceQueueImpl
import com.intellij.lang.typescript.compiler.languageService.TypeScriptLanguageServiceResponseParser
import com.intellij.lang.typescript.compiler.languageService.TypeScriptLanguageServiceUtil
import com.intellij.lang.typescript.compiler.languageService.TypeScriptServerServiceCompletionEntry
import com.intellij.lang.typescript.compiler.languageService.TypeScriptServerServiceImpl
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.CompletionDetailsRequest
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.ConfigureRequest
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.ConfigureRequestArguments
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.QuickInfoCommand
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptCompletionsCommand
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptCompletionsRequestArgs
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptDefinitionAndBoundSpanCommand
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptEnsureFileAndProjectOpened
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptFileLocationRequestArgs
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptGetElementTypeRequestArgs
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptGetSymbolTypeRequestArgs
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptGetTypePropertiesRequestArgs
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptInlayHintsRequestArgs
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptServiceCommandClean
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptSignatureHelpCommand
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.UserPreferences
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.InlayHintItem
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptCompletionResponse
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptDefinitionAndBoundSpanResponse
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptQuickInfoResponse
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptResponseCommon
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptSignatureHelpResponse
import com.intellij.lang.typescript.compiler.ui.TypeScriptServerServiceSettings
import com.intellij.lang.typescript.editing.getInlayHintsPreferences
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil
import com.intellij.lang.typescript.tsc.TypeScriptServiceEvaluationSupportBase
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.readAction
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiNameIdentifierOwner
import com.intellij.psi.xml.XmlChildRole
import com.intellij.psi.xml.XmlTag
import com.intellij.util.ObjectUtils.coalesce
import com.intellij.util.concurrency.annotations.RequiresReadLock
import com.intellij.util.containers.MultiMap

import io.opentelemetry.api.trace.Span

import java.util.concurrent.Future
import java.util.function.Consumer
import java.util.stream.Stream

import kotlinx.coroutines.currentCoroutineContext

import org.jetbrains.annotations.ApiStatus

/**
 * Subclasses supply the server process, the compile and update operations and settings; consoleId
 * defaults to "Console" and is passed on to JSLanguageServiceBase.
 */
abstract class TypeScriptCompilerService protected constructor(project: Project, consoleId: String = "Console") :
    JSLanguageServiceBase(project, consoleId),
    TypeScriptService {

  /**
   * Each instance gets its own queue from the application-level factory; type evaluation and
   * inlay-hint requests are funnelled through it, separate from the process used by sendCommand.
   */
  protected val requestQueue: PrioritySuspendingTaskQueue =
    service<PrioritySuspendingTaskQueueFactory>().createQueue()

  /**
   * Built once at construction from the inner class below, so it forwards to this instance; its
   * caches are dropped in resetState.
   */
  override val typeEvaluationSupport: TypeScriptServiceEvaluationSupport = TypeScriptCompilerServiceEvaluationSupport(project)

  override fun getName(): String {
    return JavaScriptBundle.message("typescript.language.service.name")
  }

  /**
   * Read from the project's compiler settings on every call, so a settings change takes effect
   * without recreating the service.
   */
  override fun isTypeEvaluationEnabled(): Boolean {
    return TypeScriptCompilerSettings.getSettings(project).isUseTypesFromServer
  }

  /**
   * Binds the shared evaluation base to this service: it exposes the service and its lifecycle
   * span, commits documents through update, and turns the three typed requests into tasks on
   * requestQueue.
   */
  protected inner class TypeScriptCompilerServiceEvaluationSupport(project: Project) : TypeScriptServiceEvaluationSupportBase(project) {

    override val service: TypeScriptService
      get() = this@TypeScriptCompilerService

    override val serviceLifespan: Span?
      get() = this@TypeScriptCompilerService.myLifecycleSpan

    /**
     * Only the virtual file is used; the element argument does not affect what gets committed.
     */
    override fun commitDocumentsBeforeGetElementType(element: PsiElement, virtualFile: VirtualFile) {
      this@TypeScriptCompilerService.commitDocumentsWithNBRA(virtualFile)
    }

    override fun getFilePath(virtualFile: VirtualFile): String? {
      return normalizedNameAndPath(virtualFile)
    }

    /**
     * The task captures the caller's coroutine context; when statistics are enabled it reports
     * !task.wasExecuted, i.e. whether the response arrived without this task itself having run.
     */
    override suspend fun getElementType(args: TypeScriptGetElementTypeRequestArgs): JsonObject? {
      val task = TypeScriptGetElementTypeRequest(args, this@TypeScriptCompilerService, currentCoroutineContext())
      val response = this@TypeScriptCompilerService.requestQueue.request(task)
      if (JSEvaluationStatisticsCollector.State.isEnabled()) {
        service<JSEvaluationStatisticsCollector>().responseReady(!task.wasExecuted)
      }
      return response
    }

    /**
     * Same queue pattern as getElementType, without statistics reporting.
     */
    override suspend fun getSymbolType(args: TypeScriptGetSymbolTypeRequestArgs): JsonObject? {
      val task = TypeScriptGetSymbolTypeRequest(args, this@TypeScriptCompilerService, currentCoroutineContext())
      return this@TypeScriptCompilerService.requestQueue.request(task)
    }

    override suspend fun getTypeProperties(args: TypeScriptGetTypePropertiesRequestArgs): JsonObject? {
      val task = TypeScriptGetTypePropertiesRequest(args, this@TypeScriptCompilerService, currentCoroutineContext())
      return this@TypeScriptCompilerService.requestQueue.request(task)
    }
  }


  /**
   * Narrows the base process; yields null when there is no process or it is of another queue type,
   * and callers treat null as "service unavailable".
   */
  override fun getProcess(): TypeScriptLanguageServiceQueueImpl? {
    return super.getProcess() as? TypeScriptLanguageServiceQueueImpl
  }

  abstract val serviceSettings: TypeScriptServerServiceSettings?

  abstract fun flushCommandQueue()

  abstract fun sendCleanCommandToCompiler(command: TypeScriptServiceCommandClean)

  /**
   * Returns a future of the compile result container, or null; the meaning of explicit is left to
   * implementations.
   */
  abstract fun compileFile(file: VirtualFile, explicit: Boolean): Future<JSLanguageServiceResultContainer>?

  abstract fun compileProject(config: VirtualFile): Future<JSLanguageServiceResultContainer>?

  @Deprecated("api compatibility", ReplaceWith("compileProject(config.configFile)"))
  @ApiStatus.ScheduledForRemoval
  fun compileConfigProjectAndGetErrors(config: TypeScriptConfig): Future<JSLanguageServiceResultContainer>? {
    // Kept for API compatibility; unwraps the config to its file and delegates.
    return compileProject(config.configFile)
  }

  @Deprecated("api compatibility", ReplaceWith("compileProject(config)"))
  fun compileConfigProjectAndGetErrors(config: VirtualFile): Future<JSLanguageServiceResultContainer>? {
    return compileProject(config)
  }

  /**
   * Called by the companion processVfsChangesForFiles with the batch of files that belong to this
   * service.
   */
  protected abstract fun processVfsChangesForFiles(contentChanged: Collection<UpdateFileInfo>)

  /**
   * Callers in this class fire this and ignore the returned future, so later commands are sent
   * without waiting for it to finish.
   */
  abstract fun update(context: JSLanguageServiceUpdateContext): Future<Boolean?>?

  abstract suspend fun updateCancellable(context: JSLanguageServiceUpdateContext)

  /**
   * Must be invoked under the read lock.
   */
  abstract fun createUpdateContext(contextFile: VirtualFile?): JSLanguageServiceUpdateContext

  /**
   * Gate used only by getNavigationFor; subclasses may narrow it further.
   */
  protected open fun canUseServiceForNavigation(place: PsiElement): Boolean {
    return TypeScriptLanguageServiceUtil.isServiceEnabled(place.project) && checkCanUseService()
  }

  /**
   * Public definition lookup that refreshes the server's view of the file first (withUpdate =
   * true).
   */
  override fun getElementDefinitions(document: Document, sourceElement: PsiElement): Array<PsiElement>? {
    return withServiceTraceSpan("getElementDefinitions", myLifecycleSpan) { getElementDefinitions(document, sourceElement, true) }
  }

  /**
   * Navigation variant: checks the overridable gate and skips the update; it reuses the same trace
   * span name as getElementDefinitions.
   */
  override fun getNavigationFor(document: Document, sourceElement: PsiElement): Array<PsiElement>? {
    if (!canUseServiceForNavigation(sourceElement)) {
      return null
    }
    return withServiceTraceSpan("getElementDefinitions", myLifecycleSpan) { getElementDefinitions(document, sourceElement, false) }
  }

  /**
   * Returns null when the service is disabled or cannot be used, when an update is needed but no
   * process exists, when no request could be sent, or when waiting yields no response. Otherwise
   * the result may be an empty array if no span maps to PSI.
   */
  private fun getElementDefinitions(document: Document, sourceElement: PsiElement, withUpdate: Boolean): Array<PsiElement>? {
    if (!TypeScriptLanguageServiceUtil.isServiceEnabled(sourceElement.project) || !checkCanUseService()) {
      return null
    }
    if (withUpdate) {
      // The process check comes before building the update context, so no update is attempted
      // without a running process.
      getProcess() ?: return null
      val virtualFile = sourceElement.containingFile.virtualFile
      val updateContext = createUpdateContext(virtualFile)
      update(updateContext)
    }

    val future = getDeclaration(sourceElement, document) ?: return null

    // Blocks the calling thread while waiting; a null result ends the lookup without raising an
    // error.
    val response = JSLanguageServiceUtil.awaitFuture(future, 700, 5, null)

    if (response == null) {
      return null
    }

    // Each returned span is mapped path to VirtualFile to PsiFile to Document to element; any step
    // that fails drops that span instead of failing the whole result.
    return withServiceTraceSpan("postprocess") {
      val psiManager = PsiManager.getInstance(myProject)
      val docManager = PsiDocumentManager.getInstance(myProject)
      val lfs = LocalFileSystem.getInstance()

      response.asSequence().map { fileSpan ->
        val vFile = lfs.findFileByPath(fileSpan.file.path) ?: return@map null
        val file = psiManager.findFile(vFile) ?: return@map null
        val document = docManager.getDocument(file) ?: return@map null

        val psiElementInfo = TypeScriptLanguageServiceUtil.getPsiElementInfo(
          file, document, fileSpan.start, fileSpan.end) ?: return@map null

        // resolve element in PSI:
        // 1. by range
        // 2. by adjusted range (targetElementEvaluator)
        psiElementInfo.element ?: psiElementInfo.range?.let {
          // Fallback when the info has no direct element but does have a range.
          TypeScriptPsiUtil.getPsiElementByRange(file, it)
        }
      }.filterNotNull()
        .map { JSTargetElementEvaluator.adjustTargetElement(it) }
        .filterNotNull()
        .map { JSDocumentationUtils.getOriginalElementOrParentIfLeaf(it) }
        .toList()
        .toTypedArray()
    }
  }

  /**
   * Returns null for files without a virtual file (e.g. in-memory PSI) or before the service is
   * created; the query offset is the start of the source element's range.
   */
  private fun getDeclaration(sourceElement: PsiElement, document: Document): Future<Array<TypeScriptResponseCommon.FileSpan>?>? {
    val file = sourceElement.containingFile.virtualFile
    if (file == null || !isServiceCreated()) {
      return null
    }

    val args = TypeScriptFileLocationRequestArgs()
    val offset = sourceElement.textRange.startOffset
    TypeScriptLanguageServiceUtil.fillFilePosition(args, file, document, offset)
    val context = JSTypeEvaluationLocationProvider.getTypeEvaluationLocation()
    // The project file comes from the current type-evaluation location; with no such location,
    // null is passed to getProjectFileName.
    val projectFileName = TypeScriptConfigUtil.getProjectFileName(context?.containingFile)
    args.projectFileName = projectFileName?.let { LocalFilePath.create(it) }
    // Sent first and fire-and-forget, so the server has the file and its project open before the
    // definition query that follows.
    sendCommand(TypeScriptEnsureFileAndProjectOpened(args))
    return sendCommand(
      TypeScriptDefinitionAndBoundSpanCommand(args)
    ) { _, answer ->
      val response = gson.fromJson(answer.element, TypeScriptDefinitionAndBoundSpanResponse::class.java)
      // Null when the response has no body, which makes the awaited result null in
      // getElementDefinitions.
      response.body?.definitions
    }
  }

  /**
   * Builds the update context and request arguments, sends the update, then executes the
   * completion command. Each raw entry is wrapped with the file, document and offset so details
   * can be fetched later for the same position; a missing body yields an empty list, a missing
   * process yields null.
   */
  override fun getCompletionItems(virtualFile: VirtualFile,
                                  document: Document,
                                  offset: Int,
                                  parameters: CompletionParameters): Future<List<TypeScriptService.CompletionEntry?>?>? {
    @Suppress("DEPRECATION")
    return futureWithServiceTraceSpan("getCompletionItems", myLifecycleSpan) {
      val process = getProcess() ?: return@futureWithServiceTraceSpan null
      val context = createUpdateContext(virtualFile)
      val args = TypeScriptCompletionsRequestArgs()
      TypeScriptLanguageServiceUtil.fillFilePosition(args, virtualFile, document, offset)
      val completionCommand = TypeScriptCompletionsCommand(args)

      update(context)
      process.execute(completionCommand) { _, answer ->
        val response = gson.fromJson(answer.element, TypeScriptCompletionResponse::class.java)
        response.body?.map { completionEntry ->
          TypeScriptServerServiceCompletionEntry(this@TypeScriptCompilerService, virtualFile, document, offset, completionEntry)
        } ?: emptyList()
      }
    }
  }

  /**
   * Blocking single-entry detail lookup: asks for one name at the given position and returns the
   * first detail entry, or null if there is no process, no body or no answer in time.
   */
  @Suppress("unused")
  fun resolveCompletionItem(virtualFile: VirtualFile,
                            document: Document,
                            offset: Int,
                            completionEntry: TypeScriptCompletionResponse.CompletionEntryDetails): TypeScriptCompletionResponse.CompletionEntryDetails? {
    return withServiceTraceSpan("resolveCompletionItem", myLifecycleSpan) {
      val process = getProcess() ?: return@withServiceTraceSpan null
      val completionDetails = CompletionDetailsRequest(listOf(completionEntry.name))
      TypeScriptLanguageServiceUtil.fillFilePosition(completionDetails.arguments, virtualFile, document, offset)
      val future = process.execute(completionDetails) { _, answer ->
        val response = gson.fromJson(answer.element, TypeScriptCompletionResponse::class.java)
        response.body?.firstOrNull()
      }
      JSLanguageServiceUtil.awaitFuture(future, 700, 5, null)
    }
  }

  /**
   * Batch detail request for the names of the given entries; unlike getCompletionItems it sends no
   * update first. A missing body yields an empty list.
   */
  override fun getDetailedCompletionItems(virtualFile: VirtualFile,
                                          completionEntries: List<TypeScriptService.CompletionEntry>,
                                          document: Document,
                                          positionInFileOffset: Int
  ): Future<List<TypeScriptService.CompletionEntry?>?>? {
    return futureWithServiceTraceSpan("getDetailedCompletionItems", myLifecycleSpan) {
      val process = getProcess() ?: return@futureWithServiceTraceSpan null
      val completionDetails = CompletionDetailsRequest(
        completionEntries.map { item -> item.name }
      )
      TypeScriptLanguageServiceUtil.fillFilePosition(completionDetails.arguments, virtualFile, document, positionInFileOffset)
      process.execute(completionDetails) { _, answer ->
        val response = gson.fromJson(answer.element, TypeScriptCompletionResponse::class.java)
        response.body?.map { completionEntry -> TypeScriptServerServiceCompletionEntry(this@TypeScriptCompilerService, virtualFile, document, positionInFileOffset, completionEntry) }
          ?: emptyList()
      }
    }
  }

  /**
   * A response without a body parses to null; otherwise each parsed signature is turned into a
   * JSFunctionType and returned as a stream.
   */
  override fun getSignatureHelp(file: PsiFile, context: CreateParameterInfoContext): Future<Stream<JSFunctionType>>? {
    @Suppress("DEPRECATION")
    return futureWithServiceTraceSpan("getSignatureHelp", myLifecycleSpan) {
      val args = TypeScriptFileLocationRequestArgs()
      TypeScriptLanguageServiceUtil.fillFilePosition(args, file.virtualFile, context.editor.document, context.offset)
      sendCommand(TypeScriptSignatureHelpCommand(args)) { _, answer ->
        val json = answer.element.getAsJsonObject("body")
        json ?: return@sendCommand null
        val signatureHelpResponse = gson.fromJson<TypeScriptSignatureHelpResponse>(json, TypeScriptSignatureHelpResponse::class.java)
        TypeScriptLanguageServiceResponseParser.parseFunctions(signatureHelpResponse, file).stream().map { TypeScriptTypeParser.buildFunctionType(it) }
      }
    }
  }

  /**
   * Requires the read lock because it reads PSI and documents while building the request. It
   * returns null for invalid elements, when the service or quick navigate is turned off in
   * settings, or when the offset falls outside the document.
   */
  @RequiresReadLock
  override fun getQuickInfoAt(usageElement: PsiElement, originalFile: VirtualFile): Future<TypeScriptQuickInfoResponse?>? {
    return futureWithServiceTraceSpan("getQuickInfoAt", myLifecycleSpan) {
      if (!usageElement.isValid) {
        return@futureWithServiceTraceSpan null
      }

      val project = usageElement.project

      val compilerSettings = TypeScriptCompilerSettings.getSettings(project)
      if (!compilerSettings.useService() || !compilerSettings.isUseServiceQuickNavigate) {
        return@futureWithServiceTraceSpan null
      }

      // Moves the query offset onto the name, e.g. for a named declaration the offset becomes the
      // start of its identifier instead of the start of the whole declaration.
      val element = adjustIntoIdentifier(usageElement)
      val range = element.textRange ?: return@futureWithServiceTraceSpan null

      val offset = range.startOffset
      val params = TypeScriptFileLocationRequestArgs()
      val document = PsiDocumentManager.getInstance(project).getDocument(element.containingFile)
      // The document comes from the element's PSI file, but the request position is filled against
      // originalFile.
      if (document != null && offset < document.textLength) {
        TypeScriptLanguageServiceUtil.fillFilePosition(params, originalFile, document, offset)
        sendCommand(
          QuickInfoCommand(params)
        ) { _, answer -> TypeScriptLanguageServiceUtil.deserialize(getGson(this), answer, TypeScriptQuickInfoResponse::class.java) }
      } else {
        return@futureWithServiceTraceSpan null
      }
    }
  }

  /**
   * Returns null when no hint kind is enabled, when no document exists, or when the queue gives no
   * JSON. Order matters: documents are committed and the server reconfigured before the request,
   * so hints reflect current text and current preferences.
   */
  override suspend fun getInlayHints(file: PsiFile, textRange: TextRange): Array<InlayHintItem>? {
    return withScopedServiceTraceSpan("getInlayHints", myLifecycleSpan) {
      val hintsParams = getInlayHintsPreferences()
      if (!hintsParams.anyEnabled) return@withScopedServiceTraceSpan null

      val virtualFile = file.containingFile.virtualFile
      commitDocumentsCancellable(virtualFile)
      maybeReconfigure(hintsParams)

      val args = TypeScriptInlayHintsRequestArgs()
      val document = PsiDocumentManager.getInstance(project).getDocument(file.containingFile) ?: return@withScopedServiceTraceSpan null
      // Sends the text range as a start and length within the file rather than as a single
      // position.
      TypeScriptLanguageServiceUtil.fillFileStartLength(project, args, file.virtualFile, document, textRange)

      val json = requestQueue.request(TypeScriptInlayHintsRequest(args, this@TypeScriptCompilerService, currentCoroutineContext()))
                 ?: return@withScopedServiceTraceSpan null

      return@withScopedServiceTraceSpan withServiceTraceSpan("deserialization") {
        gson.fromJson(json, Array<InlayHintItem>::class.java)
      }
    }
  }

  /**
   * The comparison and cache write happen together under the monitor, so concurrent callers agree
   * on whether to send. The suspending send stays outside the synchronized block, because a
   * suspension point cannot sit inside a critical section.
   */
  private suspend fun maybeReconfigure(hintsParams: InlayHintsPreferences) {
    withScopedServiceTraceSpan("maybeReconfigure") {
      val request = getConfigureRequest(hintsParams)
      // only resend the configuration when the preferences changed
      val send = synchronized(this) {
        // Uses UserPreferences equality against the cached value; a null cache always differs, so
        // the first request after a reset resends.
        if (request.args.preferences != lastSentUserPreferences) {
          lastSentUserPreferences = request.args.preferences
          true
        } else {
          false
        }
      }
      if (send) {
        sendCommandSuspending(request)
      }
    }
  }

  /**
   * Last preferences sent to the server, or null if none were sent since start or reset; every
   * read and write is done under synchronized(this).
   */
  private var lastSentUserPreferences: UserPreferences? = null

  /**
   * Records the preferences before the non-blocking send, so a following maybeReconfigure with
   * equal preferences does not send them again. With all hints off it clears the cache so the next
   * enabled request configures the server.
   */
  internal fun initiallyConfigure(service: JSLanguageServiceQueue) {
    val hintsParams = getInlayHintsPreferences()
    if (hintsParams.anyEnabled) {
      val request = getConfigureRequest(hintsParams)
      synchronized(this) {
        lastSentUserPreferences = request.args.preferences
      }
      service.executeNoBlocking(request)
    } else {
      synchronized(this) {
        lastSentUserPreferences = null
      }
    }
  }

  /**
   * parameterName drives both the "all"/"none" string and the matches-name flag, and variableType
   * drives three flags; for example, with only variableType on, parameter hints are "none" and all
   * three variable and property flags are true. Interactive hints are always requested.
   */
  private fun getConfigureRequest(hintsParams: InlayHintsPreferences): ConfigureRequest {
    val preferences = UserPreferences()
    preferences.includeInlayParameterNameHints = if (hintsParams.parameterName) "all" else "none"
    preferences.includeInlayParameterNameHintsWhenArgumentMatchesName = hintsParams.parameterName
    preferences.includeInlayFunctionParameterTypeHints = hintsParams.functionParameterType
    preferences.includeInlayVariableTypeHints = hintsParams.variableType
    preferences.includeInlayVariableTypeHintsWhenTypeMatchesName = hintsParams.variableType
    preferences.includeInlayPropertyDeclarationTypeHints = hintsParams.variableType
    preferences.includeInlayFunctionLikeReturnTypeHints = hintsParams.functionLikeReturnType
    preferences.includeInlayEnumMemberValueHints = hintsParams.enumMemberValue
    preferences.interactiveInlayHints = true

    val args = ConfigureRequestArguments("IntelliJ")
    args.preferences = preferences
    return ConfigureRequest(args)
  }

  /**
   * Clearing the cache makes the next inlay-hint request send the configuration again, and the
   * evaluation caches are dropped along with the base state.
   */
  override fun resetState() {
    super.resetState()
    synchronized(this) {
      lastSentUserPreferences = null
    }
    typeEvaluationSupport.dropCaches()
  }

  /**
   * createUpdateContext needs the read lock, so it runs inside readAction; the update itself then
   * runs through the suspending, cancellable path.
   */
  protected suspend fun commitDocumentsCancellable(virtualFile: VirtualFile) {
    withScopedServiceTraceSpan("commitDocumentsCancellable") {
      val updateContext = readAction { createUpdateContext(virtualFile) }
      updateCancellable(updateContext)
    }
  }

  /**
   * Builds the context in a non-blocking read action with a timeout, then fires update without
   * waiting for it.
   */
  protected fun commitDocumentsWithNBRA(virtualFile: VirtualFile) {
    val context = JSLanguageServiceUtil.nonBlockingReadActionWithTimeout { createUpdateContext(virtualFile) }
    update(context!!)
  }

  /**
   * Looked up through getGson on each access instead of being stored.
   */
  protected val gson: Gson
    get() = getGson(this)

  companion object {
    @JvmStatic
    @Deprecated("Use {@link TypeScriptService#getCompilerServiceForFile} instead",
                ReplaceWith("getCompilerServiceForFile(project, virtualFile)",
                            imports = ["com.intellij.lang.typescript.compiler.TypeScriptService.Companion.getCompilerServiceForFile"]))
    // Returns the project-level TypeScriptServerServiceImpl no matter which file is involved.
    fun getDefaultService(project: Project): TypeScriptCompilerService {
      @Suppress("DEPRECATION")
      return project.getService(TypeScriptServerServiceImpl::class.java)
    }

    @JvmStatic
    @Deprecated("Use {@link TypeScriptService#getCompilerServiceForFile} instead",
                ReplaceWith("getCompilerServiceForFile(project, virtualFile)",
                            imports = ["com.intellij.lang.typescript.compiler.TypeScriptService.Companion.getCompilerServiceForFile"]))
    @ApiStatus.ScheduledForRemoval
    fun getServiceForFile(project: Project, virtualFile: VirtualFile): TypeScriptCompilerService? {
      return TypeScriptService.getCompilerServiceForFile(project, virtualFile)
    }

    @JvmStatic
    @Deprecated("Use {@link TypeScriptService#restartServices(Project, boolean)} instead",
                ReplaceWith("TypeScriptService.restartServices(project!!, recreateToolWindow)"))
    @ApiStatus.ScheduledForRemoval
    fun restartServices(project: Project?, recreateToolWindow: Boolean) {
      // Delegates with the project asserted non-null.
      TypeScriptService.restartServices(project!!, recreateToolWindow)
    }

    @JvmStatic
    fun sendCleanCommandToCompiler(project: Project, command: TypeScriptServiceCommandClean) {
      processForServices(project) { service ->
        if (service.isServiceCreated()) {
          service.sendCleanCommandToCompiler(command)
        }
      }
    }

    @JvmStatic
    fun processVfsChangesForFiles(project: Project, files: MutableList<UpdateFileInfo>) {
      ApplicationManager.getApplication().assertReadAccessAllowed()
      if (project.isDisposed || files.isEmpty()) {
        return
      }

      val filesByService = MultiMap.create<TypeScriptCompilerService, UpdateFileInfo>()
      for (file in files) {
        val vFile = file.file
        if (vFile.isValid) {
          val service = TypeScriptService.getCompilerServiceForFile(project, vFile)
          if (service != null) {
            filesByService.putValue(service, file)
          }
        }
      }
      for ((key, value) in filesByService.entrySet()) {
        key.processVfsChangesForFiles(value)
      }
    }

    // Does nothing for a disposed project; otherwise visits every registered language service that
    // is a TypeScriptCompilerService.
    private fun processForServices(project: Project, processor: Consumer<in TypeScriptCompilerService>) {
      if (project.isDisposed) {
        return
      }

      val services = JSLanguageServiceProvider.getLanguageServices(project)
      for (service in services) {
        if (service is TypeScriptCompilerService) {
          processor.accept(service)
        }
      }
    }

    @JvmStatic
    fun getAll(project: Project): List<TypeScriptCompilerService?> {
      return JSLanguageServiceProvider.getLanguageServices(project)
        .filterIsInstance<TypeScriptCompilerService>()
    }

    // An implicit element is first replaced by its parent, then the name part is picked by element
    // kind: name identifier, reference name, first child of this, or the XML start-tag name.
    // coalesce keeps the current element whenever a lookup returns null, so the result is never
    // null.
    fun adjustIntoIdentifier(originalElement: PsiElement): PsiElement {
      var element = originalElement
      if (element is JSImplicitElement) {
        element = coalesce(element.parent, element)
      }
      if (element is PsiNameIdentifierOwner) {
        element = coalesce(element.nameIdentifier, element)
      } else if (element is JSReferenceExpression) {
        element = coalesce(element.referenceNameElement, element)
      } else if (element is JSThisExpression) {
        element = coalesce(element.firstChild, element)
      } else if (element is XmlTag) {
        val name = XmlChildRole.START_TAG_NAME_FINDER.findChild(element.node)
        if (name != null) {
          element = coalesce(name.psi, element)
        }
      }
      return element
    }
  }

  /**
   * Pairs a changed file with its isVfsChange flag; the companion groups these by service before
   * passing them to processVfsChangesForFiles.
   */
  class UpdateFileInfo(
    val file: VirtualFile,
    val isVfsChange: Boolean)
}
