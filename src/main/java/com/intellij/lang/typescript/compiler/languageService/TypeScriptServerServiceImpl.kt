/*
 * Runs a TypeScript language service process for the project and uses it for highlighting, quick
 * fixes, navigation checks and compiling. The process is created lazily by
 * createLanguageServiceQueue, which builds the protocol, a TypeScriptServerState and a queue, then
 * sends a fixed sequence of setup commands through the initializer callback. Highlighting first
 * sends the open and unsaved file contents with an update command. It then collects errors either
 * from three synchronous diagnostic requests or from geterr events, which the state pushes to
 * per-file channels in myPendingChannels. Compiling is driven by VFS changes and config changes,
 * which post merging Update objects on the server state's queue; those updates end in compileFile
 * or compileProject. Most entry points first check that the queue exists and is valid, through
 * checkState or serverStateIfStarted.
 */
package com.intellij.lang.typescript.compiler.languageService

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.lang.ecmascript6.psi.ES6FromClause
import com.intellij.lang.javascript.DialectDetector
import com.intellij.lang.javascript.JavaScriptBundle
import com.intellij.lang.javascript.config.graph.JSConfigGraphCache
import com.intellij.lang.javascript.config.graph.JSImportGraph
import com.intellij.lang.javascript.ecmascript6.TypeScriptAnnotatorCheckerProvider
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil
import com.intellij.lang.javascript.inspections.JSInspectionSuppressor
import com.intellij.lang.javascript.integration.JSAnnotationError
import com.intellij.lang.javascript.linter.JSLinterExecutionSuppressor
import com.intellij.lang.javascript.psi.JSProperty
import com.intellij.lang.javascript.psi.resolve.JSResolveResult
import com.intellij.lang.javascript.service.JSAnnotationErrorsFilter
import com.intellij.lang.javascript.service.JSAsyncLanguageServiceBase
import com.intellij.lang.javascript.service.JSFileHighlightingInfo
import com.intellij.lang.javascript.service.JSHighlightingInfoBuilder
import com.intellij.lang.javascript.service.JSLanguageServiceAnnotationResult
import com.intellij.lang.javascript.service.JSLanguageServiceCacheableCommand
import com.intellij.lang.javascript.service.JSLanguageServiceCommandProcessor
import com.intellij.lang.javascript.service.JSLanguageServiceExecutor
import com.intellij.lang.javascript.service.JSLanguageServiceFileCommandCache
import com.intellij.lang.javascript.service.JSLanguageServiceQueue
import com.intellij.lang.javascript.service.JSLanguageServiceQueue.Holder.LOGGER
import com.intellij.lang.javascript.service.JSLanguageServiceResultContainer
import com.intellij.lang.javascript.service.JSLanguageServiceToolWindowInfoReporter
import com.intellij.lang.javascript.service.JSLanguageServiceUpdateContext
import com.intellij.lang.javascript.service.JSLanguageServiceUtil
import com.intellij.lang.javascript.service.JS_LANG_SERVICE_TRACER
import com.intellij.lang.javascript.service.futureWithServiceTraceSpan
import com.intellij.lang.javascript.service.normalizedNameAndPath
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceAnswer
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceCommand
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceNodeStdProtocolBase
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceProtocol
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceSimpleCommand
import com.intellij.lang.javascript.service.protocol.LocalFilePath
import com.intellij.lang.javascript.service.protocol.LocalFilePath.Companion.asLocalFilePath
import com.intellij.lang.javascript.service.ui.JSLanguageServiceToolWindowManager
import com.intellij.lang.javascript.service.withScopedServiceTraceSpan
import com.intellij.lang.javascript.service.withServiceTraceSpan
import com.intellij.lang.typescript.compiler.TypeScriptCompilerConfigUtil
import com.intellij.lang.typescript.compiler.TypeScriptCompilerService
import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings
import com.intellij.lang.typescript.compiler.TypeScriptLanguageServiceAnnotatorCheckerProvider
import com.intellij.lang.typescript.compiler.TypeScriptService
import com.intellij.lang.typescript.compiler.TypeScriptToolWindowProvider
import com.intellij.lang.typescript.compiler.languageService.TypeScriptLanguageServiceUtil.TypeScriptUseServiceState
import com.intellij.lang.typescript.compiler.languageService.TypeScriptLanguageServiceUtil.checkProject
import com.intellij.lang.typescript.compiler.languageService.TypeScriptLanguageServiceUtil.ourUseService
import com.intellij.lang.typescript.compiler.languageService.codeFixes.TypeScriptLanguageServiceFixSet
import com.intellij.lang.typescript.compiler.languageService.codeFixes.TypeScriptSuppressByCommentFix
import com.intellij.lang.typescript.compiler.languageService.protocol.TypeScriptLanguageServiceCache
import com.intellij.lang.typescript.compiler.languageService.protocol.TypeScriptServiceStandardOutputProtocol
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.GetCodeFixesRequest
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.GeterrRequest
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.ProjectInfoRequest
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.ProjectInfoRequestArgs
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.SemanticDiagnosticsSyncRequest
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.SetCompilerOptionsForInferredProjectsArgs
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.SetCompilerOptionsForInferredProjectsRequest
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.StatusCommand
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.SuggestionDiagnosticsSyncRequest
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.SyntacticDiagnosticsSyncRequest
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptCloseEditorCommand
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptCommandSetRequest
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptCommandWithArguments
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptCompileCommand
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptCompileFileArgs
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptFileObject
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptFileWithConfigArgs
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptGetProjectErrCommand
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptLanguageServiceUpdateCommand
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptOpenEditorCommand
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptOpenExternalProjectRequest
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptReloadFileCommand
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptReloadProjectsCommand
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptServiceCommandClean
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.EmitResult
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptDiagnosticsResponse
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptProjectInfoResponse
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptStatusResponse
import com.intellij.lang.typescript.compiler.ui.TypeScriptConfigurable
import com.intellij.lang.typescript.compiler.ui.TypeScriptServerServiceSettings
import com.intellij.lang.typescript.library.TypeScriptServiceDirectoryWatcher
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil
import com.intellij.lang.typescript.tsconfig.TypeScriptFileImportsFactory
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.checkCanceled
import com.intellij.openapi.progress.runBlockingMaybeCancellable
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.StartupManager
import com.intellij.openapi.util.Condition
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Ref
import com.intellij.openapi.util.ThrowableComputable
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lang.lsWidget.LanguageServiceWidgetItem
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiPolyVariantReference
import com.intellij.psi.impl.source.tree.LeafElement
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.xml.XmlAttribute
import com.intellij.serviceContainer.NonInjectable
import com.intellij.util.ThreeState
import com.intellij.util.ThrowableRunnable
import com.intellij.util.applyIf
import com.intellij.util.concurrency.AppExecutorUtil
import com.intellij.util.concurrency.annotations.RequiresReadLock
import com.intellij.util.containers.ContainerUtil
import com.intellij.util.execution.ParametersListUtil
import com.intellij.util.text.SemVer
import com.intellij.util.ui.update.Update
import icons.JavaScriptCoreIcons
import icons.JavaScriptLanguageIcons
import io.opentelemetry.api.trace.Span
import io.opentelemetry.context.Context
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.EnumMap
import java.util.concurrent.CompletionStage
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.function.Consumer
import java.util.function.Predicate
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.future.asCompletableFuture
import kotlinx.coroutines.withTimeout
import org.jetbrains.annotations.Contract
import org.jetbrains.annotations.TestOnly

open class TypeScriptServerServiceImpl @NonInjectable protected constructor(project: Project,
                                                                            consoleId: String
) : TypeScriptCompilerService(project, consoleId) {


  /**
   * One diagnostics event for a file, as handed from receivedDiagnosticInfo to collectDiagnostics
   * through a pending channel.
   */
  private class ReceivedDiagnosticInfo(val kind: DiagnosticEventKind, val errors: List<JSAnnotationError>)


  /**
   * Settings are read once, but checks such as useService, isRecompileOnChanges and mainFilePath
   * query this object each time they run, so setting changes take effect without recreating the
   * service.
   */
  @JvmField
  protected val mySettings: TypeScriptCompilerSettings = TypeScriptCompilerSettings.getSettings(project)

  /**
   * A single command cache, shared by every fix set that createFixSet builds for this service.
   */
  private val myQuickFixCache = JSLanguageServiceFileCommandCache(this)

  /**
   * Notified through changed() when the server reports ready and when the tool window is
   * initialized.
   */
  private val myMessageBus = TypeScriptMessageBus.get(project)

  /**
   * Stack of the reset that happened while test prevention was on; it becomes the cause of the
   * exception thrown if the service is initialized again in that test.
   */
  private var disposeStack: Throwable? = null

  /**
   * Open trace spans, one per project name taken from "projectLoadingStart" events; the matching
   * "projectLoadingFinish" event ends the span and removes it.
   */
  private val projectLoadingSpans = ConcurrentHashMap<String, Span>()

  override val processName: String
    get() = "TypeScript"

  /**
   * Null until a queue exists and the ready message has set the server version on its state.
   */
  override fun getServiceVersion(): SemVer? = serverStateIfStarted?.serverVersion

  constructor(project: Project) : this(project, "Console")

  /**
   * Assigned in init because the condition captures the project's config service; isAcceptable
   * delegates to it.
   */
  private val myFileFilter: Condition<VirtualFile>

  init {
    val service = TypeScriptConfigService.Provider.get(project)
    // The service must be enabled and the file must be local before isAcceptableFile runs, since
    // that check may take a read action for non-TypeScript files.
    myFileFilter = Condition { isEnabled && (it.isInLocalFileSystem && isAcceptableFile(project, service, it)) }
    // The listener is registered with this service as its disposable, so it stops with the
    // service; changes arriving before a queue is started are ignored.
    TypeScriptConfigService.Provider.get(project).addConfigListener({ config ->
      val state = serverStateIfStarted ?: return@addConfigListener
      // Forgetting the compiled mark makes the next implicit compileFile for this config compile
      // the whole project again.
      state.clearCompiledProject(config.path)
      val defaultConfig = state.defaultConfig
      if (defaultConfig != null && defaultConfig == config) {
        // The Update is keyed by the config, so several changes to the default config before the
        // queue runs can merge into one update command.
        state.addUpdate(object : Update(defaultConfig) {
          override fun run() {
            // The service may have been shut down while the update waited, so it is checked again
            // at run time; the context is built in a read action because createUpdateContext
            // requires the read lock.
            if (isServiceCreated()) update(ReadAction.compute<JSLanguageServiceUpdateContext, Throwable> { createUpdateContext(defaultConfig) })
          }
        })
      }
    }, this)
  }

  /**
   * JavaScript-family files count only when the config that most directly includes them enables
   * allowJs; any other file type is rejected here.
   */
  protected open fun isAcceptableNonTsFile(project: Project, service: TypeScriptConfigService, virtualFile: VirtualFile): Boolean = DialectDetector.JAVASCRIPT_FILE_TYPES.contains(virtualFile.fileType) &&
                                                                                                                                    service.getDirectIncludePreferableConfig(virtualFile)?.allowJs() == true

  /**
   * A blank compiler id reloads every project on the server, and a config path reloads only that
   * project. Process caches are reset after the command is sent, and nothing happens when no
   * process exists.
   */
  override fun sendCleanCommandToCompiler(command: TypeScriptServiceCommandClean): Unit = withServiceTraceSpan("sendCleanCommandToCompiler") {
    if (!isServiceCreated()) return@withServiceTraceSpan
    getProcess()?.let {
      val configFile = command.compilerId
      if (configFile.isNullOrBlank()) {
        sendCommand(TypeScriptReloadProjectsCommand())
      }
      else {
        sendCommand(TypeScriptReloadProjectsCommand(TypeScriptFileWithConfigArgs().apply { projectFileName = configFile.asLocalFilePath() }))
      }
      it.resetCaches()
    }
  }

  /**
   * Changed files go two ways: into the compile queue when recompile-on-changes is on, and into
   * the state's content-changed set, which setUpdateForVfsChangedFiles turns into reload commands
   * before the next compile.
   */
  override fun processVfsChangesForFiles(contentChanged: Collection<TypeScriptCompilerService.UpdateFileInfo>) {
    if (!isEnabled) return
    if (isReCompileOnChanges) addToCompileQueueWithUpdate(contentChanged.mapTo(HashSet()) { it.file })
    serverStateIfStarted?.apply { contentChanged.forEach { addFileToContentChangedQueue(it) } }
  }

  /**
   * Wraps the work in a read action because the implementation reads the compile scope and
   * settings under the read lock.
   */
  private fun addToCompileQueueWithUpdate(files: Collection<VirtualFile>) = ReadAction.run<Throwable> { addToCompileQueueWithUpdateImpl(files) }

  @RequiresReadLock
  private fun addToCompileQueueWithUpdateImpl(files: Collection<VirtualFile>) {
    // Settings are checked again because this is also reached from update answers, which may
    // arrive after the settings changed.
    if (!isReCompileOnChanges || !isEnabled) return
    val tsFiles = getFileNamesForCompilation(files)
    if (tsFiles.isEmpty()) return
    // All TypeScriptCompileUpdater instances are equal, so at most one such update waits at a
    // time. It uses priority 10, while the compile tasks from queueCompileTaskUpdate use Update's
    // default priority.
    serverStateIfStarted?.addUpdate(object : Update(TypeScriptCompileUpdater(), 10) {
      override fun run() {
        if (isServiceCreated()) ReadAction.compute<JSLanguageServiceUpdateContext, Throwable> { createUpdateContext(null) }.apply { update(this) }
      }
    })
    // The compile tasks are queued after the update, on the same state queue.
    addToCompileQueue(tsFiles)
  }

  @TestOnly
  fun assertProcessStarted() {
    // Clearing disposeStack keeps a stale reset stack from being blamed if a later initialization
    // fails in the same test.
    check(getProcess() != null) { "The language service process was not started" }
    disposeStack = null
  }


  /**
   * Keeps files that are local, valid, inside the compile scope and not marked as generated by the
   * language service, then maps them to normalized paths; files whose path cannot be normalized
   * are dropped.
   */
  private fun getFileNamesForCompilation(files: Collection<VirtualFile>): List<String> {
    // Read once because the scope getter recomputes the compile scope on every access.
    val scope = scope
    return files.mapNotNull { file ->
      file.takeIf {
        it.isInLocalFileSystem &&
        it.isValid &&
        scope.accept(it) &&
        it.getUserData(JSLanguageServiceQueue.Holder.GENERATED_FILE_MARKER) == null
      }?.normalizedNameAndPath()
    }
  }

  /**
   * No dedicated settings page in this class; subclasses may return one.
   */
  override val serviceSettings: TypeScriptServerServiceSettings?
    get() = null

  /**
   * The file is ignored: the decision rests only on whether the service is enabled for the whole
   * project.
   */
  override fun isDisabledByContext(context: VirtualFile): Boolean {
    return !TypeScriptLanguageServiceUtil.isServiceEnabled(myProject)
  }

  /**
   * Returns null when there is no valid process, when the file is a declaration file or not an
   * acceptable TypeScript file, or when an implicit compile is switched off by the config's
   * compileOnSave.
   */
  override fun compileFile(file: VirtualFile, explicit: Boolean): CompletableFuture<JSLanguageServiceResultContainer>? {
    return getProcess()?.takeIf { checkState(it) }?.let { process ->
      val state = process.serverState
      val path = file.path
      if (TypeScriptUtil.isDefinitionFile(path) || !TypeScriptLanguageServiceUtil.ACCEPTABLE_TS_FILE.value(file)) {
        return null
      }
      val typeScriptConfig = ReadAction.compute<TypeScriptConfig?, Throwable> { TypeScriptConfigService.Provider.get(myProject).getPreferableConfig(file) }
      // Only a config that explicitly sets compileOnSave to false blocks compiling; an explicit
      // compile ignores the setting, and a file with no config is always compiled.
      if (typeScriptConfig != null && !explicit && typeScriptConfig.hasExplicitCompileOnSave() && !typeScriptConfig.compileOnSave()) {
        return null
      }
      // Pending VFS changes are sent as reload commands first, so the server compiles the contents
      // now on disk.
      setUpdateForVfsChangedFiles(process)
      // The first implicit compile under a config compiles the whole project and marks it
      // compiled. For example, saving a.ts under tsconfig X compiles project X, and later saves of
      // a.ts compile only a.ts until a change to X clears the mark.
      if (!explicit && typeScriptConfig != null && !state.isProjectCompiled(typeScriptConfig.configFile.path)) {
        return compileProject(typeScriptConfig.configFile)
      }
      val args = TypeScriptCompileFileArgs()
      // An explicit compile asks for the richer response and forces output even when the server
      // would skip it.
      args.richResponse = explicit
      args.forced = explicit
      args.file = file.normalizedNameAndPath()?.asLocalFilePath()
      args.projectFileName = typeScriptConfig?.configFile?.normalizedNameAndPath()?.asLocalFilePath()
      setMacroParamsIfNeeded(args, file)
      val command = TypeScriptCompileCommand(args)
      // Answers are parsed by createCompileResultProcessor, so a body that is not a JSON object
      // completes the future with null.
      return process.execute(command, createCompileResultProcessor())?.thenApply { it }
    }
  }

  /**
   * Marks the project compiled before anything is sent, so compileFile calls made meanwhile do not
   * start a second project compile. Returns null without a valid process or when the status
   * request could not be queued.
   */
  override fun compileProject(config: VirtualFile): CompletableFuture<JSLanguageServiceResultContainer>? {
    return getProcess()?.takeIf { checkState(it) }?.let { process ->
      val state = process.serverState
      val configPath = config.path
      state.setProjectCompiled(configPath)
      setUpdateForVfsChangedFiles(process)
      // The status request is sent first and its parsed body is not read here; it only orders the
      // compile after the server has answered.
      val statusCommand = StatusCommand()
      val statusResponse =
        process.execute<TypeScriptStatusResponse>(statusCommand) { _, answer -> gson.fromJson(answer.element, TypeScriptStatusResponse::class.java) }

      // The compile command is issued from the application pool once the status answer arrives, so
      // the status request and the compile never overlap.
      statusResponse?.thenComposeAsync<JSLanguageServiceResultContainer>({ _ ->
        val args = TypeScriptCompileFileArgs()
        args.projectFileName = config.normalizedNameAndPath()?.asLocalFilePath()
        val command = TypeScriptCompileCommand(args)

        process.execute(command, createCompileResultProcessor())
      }, AppExecutorUtil.getAppExecutorService())
    }
  }

  // All instances are equal, so pending compile updates collapse into one.
  private class TypeScriptCompileUpdater {
    override fun hashCode(): Int = javaClass.hashCode()

    override fun equals(other: Any?): Boolean = other != null && javaClass == other.javaClass
  }

  /**
   * Fire-and-forget: the update command is queued without blocking and callers always receive
   * null, never a completion future.
   */
  override fun update(context: JSLanguageServiceUpdateContext): CompletableFuture<Boolean>? {
    updateImpl(context)
    return null
  }

  /**
   * Asks the server which project owns the given file or config and requests its file list.
   * Returns null when no valid process exists; either argument may be null and is then left out of
   * the request.
   */
  fun getProjectInfo(config: VirtualFile?, file: VirtualFile?): CompletableFuture<TypeScriptProjectInfoResponse>? {
    return futureWithServiceTraceSpan(this, "getProjectInfo", myLifecycleSpan) {
      val process = getProcess() ?: return@futureWithServiceTraceSpan null
      if (!checkState(process)) {
        return@futureWithServiceTraceSpan null
      }
      val args = ProjectInfoRequestArgs().also {
        it.file = file?.normalizedNameAndPath()?.asLocalFilePath()
        it.projectFileName = config?.normalizedNameAndPath()?.asLocalFilePath()
        it.needFileNameList = true
      }
      sendCommand(ProjectInfoRequest(args)) { _, answer -> gson.fromJson(answer.element, TypeScriptProjectInfoResponse::class.java) }
    }
  }

  override fun closeLastEditor(file: VirtualFile) {
    withServiceTraceSpan(this, "closeLastEditor", myLifecycleSpan) {
      if (!checkProject(myProject)) return@withServiceTraceSpan

      // In unit tests the per-file context check is bypassed unless the service is forced off
      // through ourUseService.
      if (isServiceCreated() &&
          (!isDisabledByContext(file) || ApplicationManager.getApplication().isUnitTestMode && ourUseService != TypeScriptUseServiceState.DO_NOT_USE)) {
        // In main-file mode the main file is never closed on the server, so it stays loaded as the
        // root for the other files.
        if (mySettings.useMainFile()) {
          val mainFile = getMainFile()
          if (file == mainFile) {
            return@withServiceTraceSpan
          }
        }
        val arguments = TypeScriptFileObject()
        val command = TypeScriptCloseEditorCommand(arguments, file)
        // The arguments object is filled after the command wraps it, which works because the
        // command holds the object itself until it is sent.
        arguments.file = file.normalizedNameAndPath()?.asLocalFilePath()
        sendCommand(command)
      }
    }
  }

  /**
   * An errorCode of -1 gets no fixes. A compiler error whose code is not among the server's
   * fixable codes, and any error in a file without a virtual file, gets only a suppress-by-comment
   * action, or nothing for suggestions. Everything else gets the server fix set, plus the suppress
   * action for compiler errors that are not suggestions.
   */
  override fun getServiceFixes(file: PsiFile, element: PsiElement?, result: JSAnnotationError): Collection<IntentionAction> {
    return withServiceTraceSpan(this, "getServiceFixes", myLifecycleSpan) {
      if (result !is TypeScriptLanguageServiceAnnotationResult) return@withServiceTraceSpan emptyList()
      val code = result.errorCode
      if (code == -1) {
        return@withServiceTraceSpan emptyList()
      }
      val process = getProcess()
      // Until the code-fixes answer arrives, or when there is no process, the set is empty, so
      // every compiler error takes the suppress-only branch.
      val fixableErrorCodes = process?.serverState?.errorCodeFixes ?: setOf<String>()
      val isSuggestion = "suggestion" == result.category
      // Errors whose source is "tslint" are not compiler errors: they always reach the fix set
      // (when the file has a virtual file) and never get a suppress action.
      val isTSCompilerError = isTSCompilerError(result)
      // Example: error code 2304 absent from the fixable set, category "error", source not
      // "tslint", file on disk: only the suppress comment fix is returned.
      if (!fixableErrorCodes.contains(code.toString()) && isTSCompilerError || file.virtualFile == null) {
        return@withServiceTraceSpan if (isSuggestion) emptyList() else listOfNotNull(getSuppressAction(element))
      }
      val fixSet = createFixSet(file, myQuickFixCache, result)
      val resultActions = ArrayList<IntentionAction>(fixSet.fixes)
      if (!isSuggestion && isTSCompilerError) {
        ContainerUtil.addIfNotNull(resultActions, getSuppressAction(element))
      }
      resultActions
    }
  }

  /**
   * Open so subclasses can supply their own fix set; the base passes null as the last argument.
   */
  protected open fun createFixSet(file: PsiFile,
                                  cache: JSLanguageServiceFileCommandCache,
                                  typescriptResult: TypeScriptLanguageServiceAnnotationResult): TypeScriptLanguageServiceFixSet {
    return TypeScriptLanguageServiceFixSet(file.project, cache, file.virtualFile, typescriptResult, null)
  }

  private fun getSuppressAction(element: PsiElement?): TypeScriptSuppressByCommentFix? {
    // Without an element there is nothing to attach a suppress comment to, so no action is
    // offered.
    return if (element != null) TypeScriptSuppressByCommentFix(JSInspectionSuppressor.getHolderClass(element)) else null
  }

  @RequiresReadLock
  override fun openEditor(file: VirtualFile) {
    withServiceTraceSpan(this, "openEditor", myLifecycleSpan) {
      if (!checkProject(myProject)) {
        return@withServiceTraceSpan
      }

      if (isServiceCreated() &&
          (!isDisabledByContext(file) || ApplicationManager.getApplication().isUnitTestMode && ourUseService != TypeScriptUseServiceState.DO_NOT_USE)
      ) {
        // Files without a document produce no command and nothing is sent; the answer is only
        // traced.
        val command = createOpenEditorCommand(file) ?: return@withServiceTraceSpan
        val process = getProcess() ?: return@withServiceTraceSpan
        process.executeNoBlocking(command, null) {
          LOGGER.trace("Editor opened in the language service: " + file.path)
        }
      }
    }
  }


  /**
   * Usable unless a missing interpreter has set the start state to NO. In addition,
   * recompile-on-changes must be on, or the failure count must still be below aliveCheckCount. The
   * UNSURE start state counts as usable.
   */
  override fun checkCanUseService(): Boolean {
    val canStartProcess = canStartProcessState !== ThreeState.NO
    return canStartProcess && (mySettings.isRecompileOnChanges || myFailCount.get() < aliveCheckCount)
  }

  /**
   * Returns null, meaning no result, when the file has no virtual file, when its path cannot be
   * normalized, when saveChangedConfigs reports that configs were saved, or when collecting
   * annotations yields null.
   */
  override suspend fun highlightSuspending(file: PsiFile): List<JSAnnotationError>? {
    return withScopedServiceTraceSpan(this, "highlight", myLifecycleSpan) {
      val vFile = file.virtualFile ?: return@withScopedServiceTraceSpan null
      val path = normalizedNameAndPath(vFile) ?: return@withScopedServiceTraceSpan null

      if (TypeScriptLanguageServiceUtil.saveChangedConfigs(file)) return@withScopedServiceTraceSpan null

      // The update context is built before the errors are requested, so
      // updateFilesAndGetAnnotations can push open and unsaved contents first.
      val context = createUpdateContext(file.virtualFile)

      val config = withServiceTraceSpan("getConfig") {
        TypeScriptConfigUtil.getConfigForFile(myProject, vFile)
      }
      val info = JSFileHighlightingInfo(file.virtualFile, context)
      val list = updateFilesAndGetAnnotations(file, vFile, path, info, config) ?: return@withScopedServiceTraceSpan null
      postProcessErrors(file, vFile, path, list, config)
    }
  }

  override fun canHighlight(file: PsiFile): Boolean {
    // Files without a virtual file are never highlighted by the service.
    val context = file.virtualFile ?: return false
    if (isDisabledByContext(context)) {
      return false
    }
    // Highlighting also needs the file's checker provider to be the language-service one;
    // otherwise another annotator handles the file.
    return checkAnnotationProvider(file)
  }

  /**
   * A file with an unknown dialect is rejected, and non-JavaScript dialects pass only when they
   * are TypeScript. JavaScript needs a config with allowJs.
   */
  override fun isAcceptableForHighlighting(file: PsiFile): Boolean {
    val dialect = DialectDetector.dialectOfElement(file) ?: return false
    if (!dialect.isJavaScript) {
      return dialect.isTypeScript
    }

    val tsConfig = TypeScriptConfigUtil.getConfigForPsiFile(file)
    return tsConfig != null && tsConfig.allowJs()
  }

  protected fun checkAnnotationProvider(file: PsiFile): Boolean {
    return TypeScriptAnnotatorCheckerProvider.getCheckerProvider(file) is TypeScriptLanguageServiceAnnotatorCheckerProvider
  }

  override fun isAcceptable(file: VirtualFile): Boolean {
    return myFileFilter.value(file)
  }

  override fun resetState() {
    super.resetState()
    // Recorded only while test prevention is on; createLanguageServiceQueue uses it as the cause
    // when it refuses to start.
    if (ourPreventInitializationInTest) {
      disposeStack = Exception("Server was disposed here.")
    }
  }

  /**
   * Steps run in order: the interpreter check sets canStartProcessState, then the protocol is
   * created, then the test guard runs, then the reporter and initializer are made. The state and
   * queue are built last, and serviceRef is filled before the initializer runs. On failure,
   * whatever was already built is disposed and the error is rethrown. Returns null when there is
   * no interpreter, no protocol, or execution is suppressed for the service package.
   */
  @RequiresReadLock
  override fun createLanguageServiceQueue(): JSLanguageServiceQueue? {
    LOGGER.trace("Attempting to create TypeScript server service queue")

    val application = ApplicationManager.getApplication()
    val interpreter = TypeScriptLanguageServiceUtil.getNodeInterpreter(myProject)
    val hasInterpreter = interpreter != null

    // The previous state is kept so showInterpreterError reports only a change, not every failed
    // attempt.
    val prevValue = canStartProcessState
    canStartProcessState = ThreeState.fromBoolean(hasInterpreter)
    if (!hasInterpreter) {
      LOGGER.warn("No interpreter found - cannot create language service queue.")
      // In tests the log tells apart an interpreter reference that does not resolve from one that
      // resolves but fails validation.
      if (ApplicationManager.getApplication().isUnitTestMode) {
        val settings = TypeScriptCompilerSettings.getSettings(myProject)
        val invalidInterpreter = TypeScriptLanguageServiceUtil.getNodeInterpreter(myProject, settings)
        if (invalidInterpreter == null) {
          LOGGER.error("Cannot resolve NodeJS interpreter: " + settings.nodeInterpreterRefName)
        }
        else {
          LOGGER.error("Failed to validate NodeJS interpreter: " + invalidInterpreter.validate(myProject))
        }
      }
      showInterpreterError(prevValue)
      return null
    }

    // The ready consumer is created before the queue exists, so it reaches the queue through this
    // reference, which is set after construction.
    val serviceRef = Ref.create<TypeScriptLanguageServiceQueueImpl>()

    val readyConsumer: Consumer<JsonObject> = createReadyConsumer(serviceRef)

    val protocol = createProtocol(readyConsumer, servicePath)
    if (protocol == null) {
      LOGGER.debug("No protocol - cannot create language service queue")
      return null
    }

    // Checked after the protocol is created and before any process state exists, with the recorded
    // reset stack as the cause.
    if (ourPreventInitializationInTest && application.isUnitTestMode) {
      throw IllegalStateException(
        "TypeScript Server Service " + this +
        " is being initialized, even though it should not. This usually means that an incorrect server is chosen for handling the request."
        , disposeStack)
    }

    // The tool-window reporter is made active only while no failures have been counted.
    val setActive = myFailCount.get() == 0L
    val errorReporter = if (myToolWindowManager != null) {
      JSLanguageServiceToolWindowInfoReporter(myProject, processName, myToolWindowManager, setActive)
    }
    else {
      this.defaultReporter
    }
    // Built here, under the read lock, because it reads open documents; it runs later against the
    // new queue.
    val initializer = getInitializedCallback()


    var service: TypeScriptLanguageServiceQueueImpl? = null
    var state: TypeScriptServerState? = null
    try {
      val tsServicePath = servicePath
      ProgressManager.checkCanceled()
      if (JSLinterExecutionSuppressor.executionIsSuppressed(tsServicePath)) {
        LOGGER.debug("Package " + tsServicePath + " suppressed by JSLinterExecutionSuppressor - cannot create language service queue")
        return null
      }

      val cache = this.createLSCache()
      state = createLanguageServiceState(protocol, errorReporter, cache, tsServicePath)


      service = TypeScriptLanguageServiceQueueImpl(myProject, protocol, this.myProcessConnector, errorReporter, cache, state)

      // Message stream logging is on only when the registry flag is set, and it stops when the
      // queue is disposed.
      if (protocol is JSLanguageServiceNodeStdProtocolBase
          && Registry.`is`("js.language.service.log.messages")) {
        protocol.startMessageStreamLogging("typescript")
        Disposer.register(service) { protocol.stopMessageStreamLogging() }
      }
      serviceRef.set(service)
      initializer.accept(service)
      LOGGER.trace("New service queue was created and initialized: " + service.hashCode())
      return service
    }
    catch (t: Throwable) {
      // dispose left garbage
      LOGGER.info("Error during language service queue initialization.", t)
      // When the queue was built it is disposed; otherwise only the state, if created, is disposed
      // before the error is rethrown.
      if (service != null) {
        Disposer.dispose(service)
      }
      else state?.let { Disposer.dispose(it) }
      throw t
    }
  }

  /**
   * Builds the server state and connects its events to this service. Pushed errors are filtered
   * through postprocessErrors. Project loading events open and close trace spans, and received
   * diagnostics go to the geterr channels.
   */
  private fun createLanguageServiceState(
    protocol: JSLanguageServiceProtocol,
    reporter: JSAsyncLanguageServiceBase.JSLanguageServiceInfoReporter,
    cacheData: TypeScriptLanguageServiceCache,
    servicePath: String
  ): TypeScriptServerState {
    val filter: JSAnnotationErrorsFilter = object : JSAnnotationErrorsFilter {
      override suspend fun process(path: String, errors: List<JSAnnotationError>): List<JSAnnotationError>? {
        // An empty list returns before the read-access assertion, so empty pushes need no lock.
        if (errors.isEmpty()) return errors
        ApplicationManager.getApplication().assertReadAccessAllowed()
        // Errors stay as they are when the path has no file in the local file system or no valid
        // PSI file.
        val vFile = LocalFileSystem.getInstance().findFileByPath(path)
        if (vFile != null) {
          val psiFile = PsiManager.getInstance(myProject).findFile(vFile)
          if (psiFile != null && psiFile.isValid) {
            return postprocessErrors(psiFile, errors)
          }
        }
        return errors
      }
    }
    val state = TypeScriptServerState(myProject, cacheData, protocol, reporter, filter, servicePath)
    state.registerEventTracker("projectLoadingStart", Consumer { answer ->
      trackProjectLoadingStart(
        answer)
    })
    state.registerEventTracker("projectLoadingFinish", Consumer { answer ->
      trackProjectLoadingFinish(
        answer)
    })

    // Diagnostics for paths the local file system cannot find are dropped; the rest are fanned out
    // to waiting geterr calls.
    state.projectErrors.addReceivedDiagnosticsListener { data ->
      val file = LocalFileSystem.getInstance().findFileByPath(
        data.path)
      if (file == null) return@addReceivedDiagnosticsListener
      receivedDiagnosticInfo(file, data.kind, data.errors)
    }
    return state
  }

  override fun createLSCache(): TypeScriptLanguageServiceCache = TypeScriptLanguageServiceCache(myProject)

  /**
   * Each access recomputes the service directory and refreshes it; the ready consumer reads it
   * again inside a read action.
   */
  private val servicePath: String
    get() = TypeScriptServiceDirectoryWatcher.getService(myProject).calcServiceDirectoryAndRefresh()

  /**
   * Handles the server's ready message. It reads message.version, normalizes it, and stores the
   * process name and version on the state of the queue held in serviceRef. It then notifies the
   * message bus. Exceptions are logged rather than thrown into the protocol.
   */
  private fun createReadyConsumer(serviceRef: Ref<TypeScriptLanguageServiceQueueImpl>): Consumer<JsonObject> {
    return Consumer<JsonObject> { el: JsonObject ->
      try {
        val message = el.getAsJsonObject("message")
        if (message == null) {
          JSLanguageServiceQueue.Holder.LOGGER.error("No ready message")
          return@Consumer
        }

        val queue = serviceRef.get()
        val version = message.getAsJsonPrimitive("version")
        val versionAsString = TypeScriptLanguageServiceUtil.getNormalizedVersionString(version.getAsString())

        // A ready message that arrives before serviceRef is set, or after the queue became
        // invalid, leaves the state unchanged.
        if (queue != null && queue.isValid) {
          val state = queue.serverState
          state.setProcessName(processName)
          state.setServerVersion(versionAsString)
          // Language service info is stored only when the version could be normalized; without it,
          // annotation parsing receives a null info.
          if (versionAsString != null) {
            val servicePath = ReadAction.compute<String, RuntimeException>(ThrowableComputable { this.servicePath })
            state.languageServiceInfo = LanguageServiceInfo(servicePath, versionAsString, this.locale)
          }
          myMessageBus.changed()
        }
      } catch (e: Exception) {
        JSLanguageServiceQueue.Holder.LOGGER.error(e.message, e)
      }
    }
  }

  /**
   * Takes the value after "--locale" in the default service options, parsed as a command line. For
   * example, "--locale ja --strict" gives "ja", and a trailing "--locale" with nothing after it
   * gives null.
   */
  private val locale: String?
    get() {
      val paramsStr = mySettings.getDefaultServiceOptions()
      if (paramsStr == null || paramsStr.isBlank()) return null

      val params = ParametersListUtil.parse(paramsStr)
      val indexOfLocale = params.indexOf("--locale")
      if (0 <= indexOfLocale && indexOfLocale < params.size - 1) {
        return params.get(indexOfLocale + 1)
      }
      return null
    }

  @RequiresReadLock
  override fun createProtocol(readyConsumer: Consumer<*>, tsServicePath: String): JSLanguageServiceProtocol? {
    return TypeScriptServiceStandardOutputProtocol(
      myProject,
      mySettings,
      readyConsumer,
      createEventConsumer(),
      "typescript",
      tsServicePath
    )
  }

  /**
   * Events are dropped while no valid server state exists; otherwise the state dispatches them to
   * its trackers and listeners.
   */
  protected fun createEventConsumer(): Consumer<JSLanguageServiceAnswer> {
    return Consumer<JSLanguageServiceAnswer> { el: JSLanguageServiceAnswer ->
      val serverState = serverStateIfStarted
      if (serverState == null) return@Consumer
      serverState.processEvent(el)
    }
  }

  override fun createToolWindow(project: Project): JSLanguageServiceToolWindowManager? {
    // Tests run without a tool window, so reporting falls back to the default reporter.
    if (ApplicationManager.getApplication().isUnitTestMode()) return null

    return TypeScriptToolWindowProvider.getToolWindow(project)
  }

  override fun initToolWindow() {
    super.initToolWindow()
    myMessageBus.changed()
  }

  override fun needInitToolWindow(): Boolean {
    return this.isEnabled
  }

  /**
   * The default project and a disposed project never run the service, whatever the settings say.
   */
  private val isEnabled: Boolean
    get() = !myProject.isDefault() && !myProject.isDisposed() && mySettings.useService()

  /**
   * The open commands are collected now, under the read lock at queue creation, and sent later.
   * The callback sends, in this order: initial configuration, the code-fixes query, the open and
   * close of init.ts, the inferred-project options without a daemon restart, the default-options
   * project, and then the open commands.
   */
  @RequiresReadLock
  override fun getInitializedCallback(): Consumer<JSLanguageServiceQueue> {
    val commands = getInitialOpenCommands()
    return Consumer<JSLanguageServiceQueue> { service: JSLanguageServiceQueue ->
      ReadAction.run<RuntimeException>(ThrowableRunnable {
        withServiceTraceSpan("initialize", myLifecycleSpan) {
          withServiceTraceSpan("initiallyConfigure") { initiallyConfigure(service) }
          withServiceTraceSpan("sendUpdateCodeFixesState") { sendUpdateCodeFixesState(service) }
          withServiceTraceSpan("sendOpenFakeFile") { sendOpenFakeFile(service) }
          withServiceTraceSpan("sendSetCompilerOptionsForInferredProjects") {
            sendSetCompilerOptionsForInferredProjects(service, false)
          }
          withServiceTraceSpan("sendDefaultOptionProject") { sendDefaultOptionProject(service) }
          withServiceTraceSpan("sendInitialOpenState") { sendInitialOpenState(service, commands) }
        }
      })
    }
  }

  private fun trackProjectLoadingFinish(answer: JSLanguageServiceAnswer) {
    getProjectName(answer)?.let {
      // A finish event with no recorded start does nothing.
      projectLoadingSpans.remove(it)?.end()
    }
  }

  private fun trackProjectLoadingStart(answer: JSLanguageServiceAnswer) {
    getProjectName(answer)?.let {
      // The span is parented to the lifecycle span when one exists; otherwise it starts from the
      // current context.
      projectLoadingSpans[it] = JS_LANG_SERVICE_TRACER.spanBuilder("TypeScript compiler process: TS project loading")
        .applyIf(myLifecycleSpan != null) {
          setParent(Context.current().with(myLifecycleSpan!!))
        }
        .setAttribute("tsConfig", it)
        .startSpan()
    }
  }

  /**
   * Returns body.projectName only when the body is an object and the name is a JSON string; any
   * other shape gives null.
   */
  private fun getProjectName(answer: JSLanguageServiceAnswer): String? {
    val body = answer.element.get("body")
    val jsonBody = (body as? JsonObject) ?: return null

    val projectName = jsonBody.get("projectName")
    val primitive = (projectName as? JsonPrimitive) ?: return null

    return if (primitive.isString) {
      primitive.getAsString()
    }
    else null
  }

  /**
   * Opens the default-options config on the server as an external project; its answer restarts
   * highlighting for the whole project. Nothing is sent when there is no such config or its path
   * cannot be normalized.
   */
  private fun sendDefaultOptionProject(queue: JSLanguageServiceQueue) {
    val defaultOptionsConfig = TypeScriptLanguageServiceUtil.getDefaultOptionsConfig(this.myProject)
    if (defaultOptionsConfig == null) return

    val name = JSLanguageServiceUtil.normalizeNameAndPath(defaultOptionsConfig)
    if (name == null) return

    queue.executeNoBlocking(TypeScriptOpenExternalProjectRequest(name),
                            com.intellij.util.Consumer { answer: JSLanguageServiceAnswer ->
                              restartCodeAnalyzer(
                                answer)
                            })
  }

  /**
   * Sends compiler options for projects without a config. It starts from the default config's raw
   * options, with path options expanded, then lets the parsed default service options override
   * them. Nothing is sent when both sources are empty.
   */
  private fun sendSetCompilerOptionsForInferredProjects(queue: JSLanguageServiceQueue?, restartCodeAnalyzer: Boolean) {
    if (queue == null) return

    val state = getServerState(queue)
    if (state == null) return

    val config = state.defaultConfig
    val parsedOptions = TypeScriptLanguageServiceUtil.getDefaultOptions(myProject)

    // Example: the config has baseUrl "./src" and strict false, and the default options give
    // strict true. The request carries baseUrl as a local path and strict true.
    if (config == null && parsedOptions.isEmpty()) return

    val args = SetCompilerOptionsForInferredProjectsArgs()
    val service: TypeScriptConfigService = TypeScriptConfigService.Provider.get(myProject)
    val tsConfig: TypeScriptConfig? = service.parseConfigFile(config)

    val options = HashMap(if (tsConfig != null) expandUrls(tsConfig) else emptyMap())

    val request = SetCompilerOptionsForInferredProjectsRequest(args)

    // The map is attached before putAll, which works because the request keeps the same map
    // object.
    args.options = options

    options.putAll(parsedOptions)

    queue.executeNoBlocking(request, com.intellij.util.Consumer { answer: JSLanguageServiceAnswer ->
      this.restartCodeAnalyzerIfNeeded(restartCodeAnalyzer,
                                        answer)
    })
  }

  /**
   * Collects the main file (in main-file mode) and the open, acceptable files, and builds an open
   * command for each. Each answer restarts highlighting for that file if it and the project are
   * still valid. Files without a document get no command. The result is a HashMap, so commands are
   * not sent in collection order.
   */
  protected open fun getInitialOpenCommands(): Map<JSLanguageServiceSimpleCommand, Consumer<JSLanguageServiceObject>> {
    val toProcess: MutableList<VirtualFile> = ArrayList<VirtualFile>()

    val mainFile: VirtualFile? = if (this.isMainFileContext) this.getMainFile() else null
    if (mainFile != null) {
      toProcess.add(mainFile)
    }

    toProcess.addAll(
      JSHighlightingInfoBuilder.getFilteredOpenedFiles(myProject) { file: VirtualFile -> this.isAcceptableInitialOpen(file) }
        .keys
    )

    if (toProcess.isEmpty()) return emptyMap()

    val commandsToConsumers: MutableMap<JSLanguageServiceSimpleCommand, Consumer<JSLanguageServiceObject>> = HashMap()

    for (vFile in toProcess) {
      val command = this.createOpenEditorCommand(vFile)
      if (command != null) {
        val consumer = Consumer<JSLanguageServiceObject> {
          ReadAction.run<RuntimeException>(ThrowableRunnable {
            if (vFile.isValid() && !myProject.isDisposed()) {
              val file = PsiManager.getInstance(myProject).findFile(vFile)
              if (file != null) DaemonCodeAnalyzer.getInstance(myProject).restart(file)
            }
          })
        }

        commandsToConsumers.put(command, consumer)
      }
    }
    return commandsToConsumers
  }

  /**
   * Any other kind of queue is treated as not created.
   */
  override fun getProcessIfCreated(): TypeScriptLanguageServiceQueueImpl? {
    val processIfCreated = super.getProcessIfCreated()
    if (processIfCreated is TypeScriptLanguageServiceQueueImpl) {
      return processIfCreated
    }
    return null
  }

  /**
   * Null when no queue exists or the queue is no longer valid.
   */
  val serverStateIfStarted: TypeScriptServerState?
    get() = getServerState(this.getProcessIfCreated())

  override fun flushCommandQueue() {
    serverStateIfStarted?.flushQueue()
  }

  @TestOnly
  fun flushQueues() {
    this.flushCommandQueue()
  }

  /**
   * Returns null for files without a document, and the caller then sends nothing.
   */
  @RequiresReadLock
  protected fun createOpenEditorCommand(file: VirtualFile): TypeScriptOpenEditorCommand? {
    val instance = FileDocumentManager.getInstance()
    val document = instance.getDocument(file)
    if (document == null) return null

    return createOpenCommand(file, instance, document)
  }

  /**
   * For a saved document the content is null and the counts come from the document itself. For an
   * unsaved one, the text is converted to the file's original line separators and the counts come
   * from that text. Example: converted text "a\r\nb" gives length 4, 2 lines and a last-line start
   * of 3.
   */
  private fun createOpenCommand(
    file: VirtualFile,
    instance: FileDocumentManager,
    document: Document,
  ): TypeScriptOpenEditorCommand {
    val contentToSend = getPreprocessedDocumentText(file, instance, document)

    val lineCount: Int
    val lastLineStartOffset: Int
    val contentLength: Long

    if (contentToSend == null) {
      lineCount = document.getLineCount()
      lastLineStartOffset = if (lineCount == 0) 0 else document.getLineStartOffset(lineCount - 1)
      contentLength = document.getTextLength().toLong()
    }
    else {
      lineCount = getLineCountForText(contentToSend)
      lastLineStartOffset = getLastLineStartOffsetFromText(contentToSend, lineCount)
      contentLength = contentToSend.length.toLong()
    }

    // The timestamp is always -1 here. Zero-length content is sent as an empty string rather than
    // null, even when the document is saved.
    return createOpenCommand(file,
                             -1,
                             contentLength,
                             lineCount,
                             lastLineStartOffset,
                             if (contentLength == 0L) "" else contentToSend)
  }

  protected fun createOpenCommand(
    file: VirtualFile,
    timestamp: Long,
    contentLength: Long,
    lineCount: Int,
    lastLineStartOffset: Int,
    content: CharSequence?,
  ): TypeScriptOpenEditorCommand {
    return TypeScriptOpenEditorCommand(
      file,
      timestamp,
      contentLength,
      lineCount,
      lastLineStartOffset,
      content,
      null
    )
  }

  /**
   * Null for saved documents, which tells createOpenCommand to send only the counts.
   */
  protected fun getPreprocessedDocumentText(file: VirtualFile, instance: FileDocumentManager, document: Document): CharSequence? {
    val sequence = getDocumentText(instance, document)
    if (sequence == null) return null

    return JSLanguageServiceUtil.convertLineSeparatorsToFileOriginal(myProject, sequence, file)
  }

  /**
   * Refreshes the generated output files in the VFS and records the processed files. It also
   * parses the emit diagnostics from the body. A missing or non-object body yields a null result.
   */
  private fun createCompileResultProcessor() = JSLanguageServiceCommandProcessor<JSLanguageServiceResultContainer> { _, answer ->
    val element = answer.element
    val body = element.get("body")
    if (body != null && body.isJsonObject) {
      val bodyObject = body.asJsonObject
      val compiledFiles = if (bodyObject.has("generatedFiles")) {
        TypeScriptCompilerConfigUtil.jsonArrayToStringArray(bodyObject.getAsJsonArray("generatedFiles")!!)
      }
      else {
        emptyList()
      }
      if (compiledFiles.isNotEmpty()) {
        TypeScriptCompilerConfigUtil.refreshFiles(myProject, compiledFiles)
      }
      val processedFiles = if (bodyObject.has("processedFiles")) {
        TypeScriptCompilerConfigUtil.jsonArrayToStringArray(bodyObject.getAsJsonArray("processedFiles")!!)
      }
      else {
        emptyList()
      }
      val parsed = parseCompileResult(gson, bodyObject, myProject, languageServiceInfo)
      JSLanguageServiceResultContainer(parsed, processedFiles, compiledFiles)
    }
    else null
  }

  /**
   * Hook that subclasses run after the update command and before errors are requested; empty here.
   */
  protected open suspend fun beforeGetErrors(file: VirtualFile) {}

  protected open fun isGeterrSupported(psiFile: PsiFile): Boolean = true

  /**
   * The update command is sent and awaited first, so the server answers against the current editor
   * contents. Without geterr, three synchronous requests are run one after another. With geterr,
   * either the file's events are awaited, or the whole project is checked after forcing the
   * project owner.
   */
  private suspend fun updateFilesAndGetAnnotations(psiFile: PsiFile,
                                                   file: VirtualFile,
                                                   path: String,
                                                   info: JSFileHighlightingInfo,
                                                   config: TypeScriptConfig?): List<JSAnnotationError>? {
    val process = getProcess() ?: return null
    val showProjectErrors = isShowProjectErrors()
    updateCancellable(info.updateContext)
    withScopedServiceTraceSpan("beforeGetErrors") {
      beforeGetErrors(file)
    }

    val useGeterr = isGeterrSupported(psiFile) && Registry.`is`("typescript.service.geterr.enabled")
    if (!useGeterr) {
      val commands = createGetErrCommand(psiFile, path)
      if (commands.isEmpty()) return null
      return coroutineScope {
        getErrorsFromCommands(commands, process, path)
      }
    }

    // Project checks start at once. File checks wait a delay that grows with the file's size, and
    // the timeout always adds the registry timeout to that delay.
    val delay = if (showProjectErrors) 0 else getGeterrDelay(psiFile, file)
    val timeout = delay + Registry.intValue("typescript.service.geterr.timeoutMs")
    if (!showProjectErrors) return geterrForFile(psiFile, delay, timeout)
    val owner = config?.configFile?.let { normalizedNameAndPath(it) } ?: path
    // The owner is set with null errors before the project request; postProcessErrors later
    // replaces them with the computed project-level errors.
    process.serverState.forceProjectOwner(owner, null)
    return geterrForProject(psiFile, timeout, path)
  }

  /**
   * Accept composed results to modify/create new js highlighting errors
   */
  private suspend fun postProcessErrors(psiFile: PsiFile,
                                        file: VirtualFile,
                                        path: String,
                                        annotations: List<JSAnnotationError>,
                                        config: TypeScriptConfig?): List<JSAnnotationError> {
    // Copying into a set drops duplicate annotations before global errors are added.
    val process = getProcess() ?: return emptyList()
    val annotationWithGlobalErrors = annotations.toMutableSet()
    withScopedServiceTraceSpan("appendGlobalErrors") {
      appendGlobalErrors(process, config, annotationWithGlobalErrors, file)
    }
    val postProcessed = withScopedServiceTraceSpan("postProcessErrors") {
      postprocessErrors(psiFile, annotationWithGlobalErrors.toList())
    }
    // Errors are logged for the selected editor only with a valid process and when project-wide
    // errors are not shown.
    if (Companion.checkState(process) && !isShowProjectErrors()) {
      updateErrorsForCurrentSelectedEditor(file, postProcessed)
    }
    if (!isShowProjectErrors()) {
      // Clearing the owner with an empty list drops any project errors left from an earlier
      // project-wide run.
      process.serverState.forceProjectOwner(null, emptyList())
      return postProcessed
    }
    // In project mode the global errors are computed again into a separate list, so the project
    // owner receives them apart from the file's own errors.
    val projectErrors = ArrayList<JSAnnotationError>()
    withScopedServiceTraceSpan("appendGlobalErrors") {
      appendGlobalErrors(process, config, projectErrors, file)
    }
    val owner = config?.configFile?.let { normalizedNameAndPath(it) } ?: path
    process.serverState.forceProjectOwner(owner, projectErrors)
    return postProcessed
  }

  /**
   * Runs the diagnostics commands of the file one after another and joins their errors; null when
   * an answer does not come.
   */
  private suspend fun getErrorsFromCommands(commands: Collection<JSLanguageServiceCacheableCommand>,
                                            process: TypeScriptLanguageServiceQueueImpl,
                                            path: String): List<JSAnnotationError>? {
    val errors = ArrayList<JSAnnotationError>()
    for (command in commands) {
      // A missing answer for any command discards the errors gathered so far and returns null.
      val answer = process.executeSuspending(command)?.answer ?: return null
      errors.addAll(parseGetErrorResult(answer, path))
    }
    return errors
  }

  /**
   * Project-wide errors need the setting, plus either test mode, a shown tool window flag on the
   * project, or the TypeScript tool window being enabled.
   */
  protected fun isShowProjectErrors() =
    mySettings.isShowAllProjectErrors && (ApplicationManager.getApplication().isUnitTestMode ||
                                          myProject.getUserData(TypeScriptServiceProjectErrors.TOOL_WINDOW_IS_SHOWN) == true ||
                                          TypeScriptCompilerSettings.isTypeScriptToolWindowEnable())

  /**
   * Identity here; the same hook also filters errors that the server pushes through the state.
   */
  protected open suspend fun postprocessErrors(file: PsiFile, errors: List<JSAnnotationError>): List<JSAnnotationError> {
    return errors
  }

  // Diagnostic channels of the geterr requests currently waiting, per file
  private val myPendingChannels = ConcurrentHashMap<VirtualFile, List<Channel<ReceivedDiagnosticInfo>>>()

  /**
   * One request covers this file and every file with another geterr still waiting, so concurrent
   * waiters share a server round. Example: a.ts is pending and b.ts is requested, so the request
   * lists a.ts and b.ts. The channel for b.ts is already registered by then, and distinct removes
   * the duplicate.
   */
  suspend fun geterrForFile(file: PsiFile, delay: Int, timeout: Int): List<JSAnnotationError>? {
    return doGeterr(file, timeout) {
      val filePaths = (myPendingChannels.keys + file.virtualFile)
        .distinct()
        .mapNotNull { pendingFile -> normalizedNameAndPath(pendingFile)?.asLocalFilePath() }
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

  /**
   * Records the document stamp and registers an unlimited channel for the file before sending, so
   * no event can be missed. It then collects diagnostics within the timeout. On any failure,
   * including the timeout, the server command is cancelled and the error rethrown. Returns null
   * when the file has no document.
   */
  private suspend fun doGeterr(
    file: PsiFile,
    timeout: Int,
    sendRequest: suspend () -> JSLanguageServiceQueue.CommandResult?,
  ): List<JSAnnotationError>? = withScopedServiceTraceSpan(this, "geterr") {
    val document = PsiDocumentManager.getInstance(project).getDocument(file) ?: return@withScopedServiceTraceSpan null
    val timestampOnRequest = document.modificationStamp
    val channel = Channel<ReceivedDiagnosticInfo>(capacity = Channel.UNLIMITED)

    // compute makes the append atomic against concurrent geterr calls for the same file.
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
      cancelCommand?.invoke()
      throw err
    }
    finally {
      // The channel is closed and unregistered on every path; the map key goes away when the last
      // waiter for that file leaves.
      channel.close()
      myPendingChannels.compute(file.virtualFile) { _, list ->
        val updatedList = list!! - channel

        if (updatedList.isEmpty()) null else updatedList
      }
    }
  }

  /**
   * Keeps the latest error list per diagnostic kind and stops once every kind has arrived. A kind
   * that arrives twice replaces its earlier list and is not counted twice. Returns null as soon as
   * an event comes after the document changed, since those errors no longer match the text.
   */
  private suspend fun collectDiagnostics(channel: Channel<ReceivedDiagnosticInfo>,
                                         document: Document,
                                         timestampOnRequest: Long): List<JSAnnotationError>? {
    val kindToErrors = EnumMap<DiagnosticEventKind, List<JSAnnotationError>>(DiagnosticEventKind::class.java)
    for (info in channel) {
      if (document.modificationStamp > timestampOnRequest) {
        return null
      }

      kindToErrors[info.kind] = info.errors
      // every diagnostic kind has arrived
      if (kindToErrors.size == DiagnosticEventKind.entries.size) {
        break
      }
    }
    return kindToErrors.values.flatten()
  }

  /**
   * Sends the info to every channel waiting on the file, and does nothing when none is waiting.
   * trySend never suspends, and a channel closed by a finished geterr simply rejects the value.
   */
  fun receivedDiagnosticInfo(file: VirtualFile, kind: DiagnosticEventKind, errors: List<JSAnnotationError>) {
    val errorInfo = ReceivedDiagnosticInfo(kind, errors)

    myPendingChannels[file]?.forEach { channel -> channel.trySend(errorInfo) }
  }

  /**
   * A missing body goes to internal-error handling, and an array body is parsed as diagnostics for
   * the given path. Any other body is parsed as a per-file diagnostics response, where non-object
   * bodies give an empty list.
   */
  protected fun parseGetErrorResult(answer: JSLanguageServiceAnswer, path: String): List<JSAnnotationError> {
    val element = answer.element
    val bodyProperty = element["body"]

    return when {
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

    /**
     * Recomputed on each access from the compiler config util.
     */
    private val scope: GlobalSearchScope get() = TypeScriptCompilerConfigUtil.getCompileScope(myProject)
    /**
     * Null until the ready message has stored info on a started state.
     */
    private val languageServiceInfo: LanguageServiceInfo?
        get() = serverStateIfStarted?.languageServiceInfo

    /**
     * Turns a response with success false and a message into one annotation carrying that message.
     * It is logged as an error in tests and as a warning otherwise. Any other response gives no
     * errors.
     */
    protected fun processInternalError(element: JsonObject, path: String): List<JSAnnotationError> {
        val success = element.get("success")
        val message = element.get("message")
        if (success != null && success.asBoolean == false && message != null) {
            val errorMessage = message.asString
            if (ApplicationManager.getApplication().isUnitTestMode) {
                JSLanguageServiceQueue.Holder.LOGGER.error("Service internal error: $errorMessage")
            } else {
                JSLanguageServiceQueue.Holder.LOGGER.warn("Service internal error: $errorMessage")
            }
            return listOf(TypeScriptLanguageServiceAnnotationResult(errorMessage, path))
        }
        return emptyList()
    }

    private fun updateImpl(context: JSLanguageServiceUpdateContext): Future<Void>? {
        return withServiceTraceSpan("update") {
                val command = getUpdateFilesCommand(context)
                // Once sent, the files of the update are queued for compiling when that is on.
                getProcess()?.executeNoBlocking(command, null) { serviceObject: JSLanguageServiceObject ->
                    updateFromServiceObject(serviceObject)
                }
            }
    }

    override suspend fun updateCancellable(context: JSLanguageServiceUpdateContext) {
        checkCanceled()
        val command = getUpdateFilesCommand(context)
        checkCanceled()
        // Without a process nothing is sent and the call returns normally.
        val process = getProcess() ?: return

        // Same handling as the non-blocking update, but this call suspends until the service
        // replies. Cancellation is checked before and after building the command so a cancelled
        // caller never sends it.
        process.executeSuspending(command) { serviceObject: JSLanguageServiceObject ->
            updateCancellableFromServiceObject(serviceObject)
        }
    }

    /**
     * Open files come with their timestamps. Modified contents take open editor contents first and
     * unsaved documents second, so a file present in both sends its unsaved document.
     */
    protected fun getUpdateFilesCommand(context: JSLanguageServiceUpdateContext): TypeScriptLanguageServiceUpdateCommand {
        val openFiles = HashMap(context.timestamps)
        val modifiedFiles: MutableMap<VirtualFile, Document> = HashMap<VirtualFile, Document>()
        modifiedFiles.putAll(context.openContents)
        modifiedFiles.putAll(context.unsavedContents)
        return TypeScriptLanguageServiceUpdateCommand(openFiles, modifiedFiles)
    }

    /**
     * The requests run in this order, semantic, syntactic, then suggestion, and
     * getErrorsFromCommands joins their errors in that order. The non-standard project file name
     * is passed to each request.
     */
    protected fun createGetErrCommand(file: PsiFile, path: String): Collection<JSLanguageServiceCacheableCommand> {
        val projectFileName = TypeScriptConfigUtil.getNonStandardProjectFileName(file)
        return listOf(
            SemanticDiagnosticsSyncRequest(path, projectFileName),
            SyntacticDiagnosticsSyncRequest(path, projectFileName),
            SuggestionDiagnosticsSyncRequest(path, projectFileName)
        )
    }

    protected val isMainFileContext: Boolean
        get() = TypeScriptLanguageServiceUtil.shouldUseMainFile(mySettings) && !StringUtil.isEmpty(mySettings.mainFilePath)

    private fun addToCompileQueue(fileNames: Collection<String>) {
        // In main-file mode only the main file is compiled, whichever files changed; if the main
        // file cannot be found nothing is queued.
        if (TypeScriptLanguageServiceUtil.shouldUseMainFile(mySettings)) {
            val main = mySettings.mainFilePath?.let { LocalFileSystem.getInstance().findFileByPath(it) } ?: return
            queueCompileTask(main)
        } else {
            fileNames.asSequence()
                    .mapNotNull { LocalFileSystem.getInstance().findFileByPath(it) }
                    .forEach { queueCompileTask(it) }
        }
    }

    private val isReCompileOnChanges: Boolean
        get() = mySettings.isRecompileOnChanges

    private fun queueCompileTask(file: VirtualFile) {
        // Files outside the compile scope, non-TypeScript files and invalid files are skipped; the
        // update is keyed by the file path.
        if (scope.contains(file) && TypeScriptLanguageServiceUtil.ACCEPTABLE_TS_FILE.value(file) && file.isValid) {
            serverStateIfStarted?.addUpdate(queueCompileTaskUpdate(file, this, file.path))
        }
    }

    /**
     * Only the deprecated settings with an output directory containing "$" need the module's
     * content and source roots, which go into the compile arguments.
     */
    private fun setMacroParamsIfNeeded(args: TypeScriptCompileFileArgs, file: VirtualFile) {
        if (mySettings.useDeprecatedSettings() && mySettings.isHasOutDirectory) {
            val outDirectory = mySettings.outDirectory
            if (!StringUtil.isEmpty(outDirectory) && outDirectory != null && outDirectory.contains("$")) {
                val moduleInfo = JSHighlightingInfoBuilder.getModuleInfo(myProject, file)
                args.contentRootForMacro = moduleInfo.first?.let { it.asLocalFilePath() }
                args.sourceRootForMacro = moduleInfo.second?.let { it.asLocalFilePath() }
            }
        }
    }

    protected fun getConfigForFile(file: VirtualFile): String? {
        return ReadAction.compute<String?, Throwable> {
            TypeScriptCompilerConfigUtil.getConfigIdForFile(
                myProject,
                file
            )
        }
    }

    /**
     * In main-file mode, a file not reachable through the main file's import graph gets a "no main
     * reference" error, and config diagnostics are skipped. Otherwise a missing config adds a "no
     * config" error unless skipConfigNotFoundError allows it. An existing config adds the server's
     * diagnostics for it, reported against the config path.
     */
    private suspend fun appendGlobalErrors(
        process: TypeScriptLanguageServiceQueueImpl,
        config: TypeScriptConfig?,
        results: MutableCollection<JSAnnotationError>,
        file: VirtualFile
    ) {
        if (isMainFileContext) {
            val mainFile = getMainFile()

            // Without a resolvable main file no global error is added at all.
            if (mainFile == null) {
                return
            }

            // In main-file mode, report files that are not reachable from the main file's imports
            readAction {
                val mainFileImportGraph = JSImportGraph(TypeScriptFileImportsFactory.createFileImports(myProject, mainFile))
                if (!mainFileImportGraph.containsFile(file)) {
                    results.add(
                        TypeScriptLanguageServiceAnnotationResult(
                            JavaScriptBundle.message("typescript.service.no.main.reference"),
                            normalizedNameAndPath(file)
                        )
                    )
                }
            }
            return
        } else {
            if (config == null && !skipConfigNotFoundError(file)) {
                results.add(
                    TypeScriptLanguageServiceAnnotationResult(
                        JavaScriptBundle.message("typescript.service.no.config"),
                        normalizedNameAndPath(file)
                    )
                )
            }
            if (config == null) {
                return
            }
        }
        val serverState = process.serverState
        val configPath = config.configFile.path
        // Nothing is added until the server state holds diagnostics for this config path.
        val configErrors = serverState.getConfigDiagnostics(configPath) ?: return
        val body = configErrors.element.get("body").asJsonObject
        val diags = body.get("diagnostics") ?: return
        val diagnostics = gson.fromJson(diags, Array<TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnostics>::class.java)
        results.addAll(
            parseDiagnosticsForFile(
                FileUtil.toSystemDependentName(configPath),
                diagnostics,
                myProject,
                languageServiceInfo
            )
        )
    }

    private fun getMainFile(): VirtualFile? {
        val mainPath = mySettings.mainFilePath
        if (mainPath.isNullOrBlank()) return null
        return LocalFileSystem.getInstance().findFileByPath(mainPath)
    }

    /**
     * A missing config is not an error when default service options are set, when deprecated
     * settings or main-file mode is used, or when the file is not an acceptable TypeScript file.
     */
    protected fun skipConfigNotFoundError(file: VirtualFile): Boolean {
        return !StringUtil.isEmpty(mySettings.defaultServiceOptions)
                || mySettings.useDeprecatedSettings()
                || mySettings.useMainFile()
                || !TypeScriptLanguageServiceUtil.ACCEPTABLE_TS_FILE.value(file)
    }

    private fun updateErrorsForCurrentSelectedEditor(file: VirtualFile, results: List<JSAnnotationError>) {
        defaultReporter.logCurrentErrors(file, results)
    }

    /**
     * Reports a missing interpreter only when the start state changed and the project is open. The
     * report waits for project initialization, runs on the UI thread and expires when the project
     * is disposed. It logs the error to the tool window and restarts highlighting.
     */
    private fun showInterpreterError(prevValue: ThreeState) {
        if (prevValue != canStartProcessState && myProject.isOpen) {
            StartupManager.getInstance(myProject).runWhenProjectIsInitialized(Runnable {
                ApplicationManager.getApplication().invokeLater(Runnable {
                    val toolWindowManager: JSLanguageServiceToolWindowManager? = myToolWindowManager
                    if (toolWindowManager != null) {
                        toolWindowManager.logCurrentErrors(
                            JSLanguageServiceAnnotationResult.buildError(
                                JavaScriptBundle.message("javascript.service.node.error")
                            ),
                            (mySettings.isRecompileOnChanges || mySettings.useServiceForProjectsWithoutConfig())
                        )
                    }
                    DaemonCodeAnalyzer.getInstance(myProject).restart()
                }, myProject.disposed)
            })
        }
    }

    override fun checkServiceQueueAliveUnderLock(serviceQueue: JSLanguageServiceExecutor): Boolean {
        if (!super.checkServiceQueueAliveUnderLock(serviceQueue)) {
            return false
        }
        // Beyond the base check, the queue also counts as alive only while its server state
        // reports the service valid.
        return (serviceQueue as TypeScriptLanguageServiceQueueImpl).serverState.isServiceValid
    }

    override fun getCompletionMergeStrategy(
        parameters: CompletionParameters,
        file: PsiFile,
        context: PsiElement
    ): TypeScriptService.CompletionMergeStrategy {
        // Without a usable service, completion is not merged with server results.
        if (checkCanUseService()) {
            return TypeScriptLanguageServiceUtil.getCompletionMergeStrategy(parameters, file, context)
        } else {
            return TypeScriptService.CompletionMergeStrategy.NON
        }
    }

  override fun createWidgetItem(currentFile: VirtualFile?): LanguageServiceWidgetItem? =
    TypeScriptServiceWidgetItem(this, currentFile, JavaScriptCoreIcons.FileTypes.TypeScriptFile,
                                JavaScriptLanguageIcons.Typescript.TypeScriptStatusBar, TypeScriptConfigurable::class.java)



  /**
   * The server is used for navigation only where local resolution is missing or ambiguous. That
   * covers references with no results or too many candidates, and from-clauses that resolve
   * nothing. It also covers unresolved JSX attributes, and properties that have no references or
   * have a reference resolving to the property itself. A leaf is replaced by its parent first.
   */
  override fun canUseServiceForNavigation(place: PsiElement): Boolean {
    if (!super.canUseServiceForNavigation(place)) {
      return false
    }
    val finalPlace = if (place is LeafElement) place.getParent() else place
    if (finalPlace is PsiPolyVariantReference) {
      val results = finalPlace.multiResolve(false)
      return results.isEmpty() || JSResolveResult.isTooManyCandidatesResult(results)
    }
    if (finalPlace is ES6FromClause) {
      return finalPlace.resolveReferencedElements().isEmpty()
    }

    if (finalPlace is XmlAttribute && DialectDetector.isJSX(finalPlace)) {
      val reference = finalPlace.getReference()
      if (reference != null && reference.resolve() == null) {
        return true
      }
    }
    if (finalPlace is JSProperty) {
      val references = finalPlace.references
      if (references.isNotEmpty()) {
        return references.any { it?.resolve() === finalPlace }
      } else {
        return true
      }
    }
    return false
  }

  /**
   * Starts from the acceptable-file filter. When the context file's config enables
   * resolveJsonModule, JSON files in that config's graph are also sent. For example, data.json
   * imported by the project is then included even though the filter alone would reject it.
   */
  @RequiresReadLock
  override fun createUpdateContext(contextFile: VirtualFile?): JSLanguageServiceUpdateContext {
    return withServiceTraceSpan("createUpdateContext") {
      var globalCondition: Predicate<VirtualFile> = Predicate<VirtualFile>{ isAcceptable(it) }

      if (contextFile != null) {
        val config = TypeScriptConfigUtil.getConfigForFile(myProject, contextFile)
        if (config != null && config.resolveJsonModule()) {
          val graph = JSConfigGraphCache.getService(myProject).getGraph(config)
          globalCondition = Predicate<VirtualFile> {
            val name = it.getName()
            return@Predicate name.endsWith(".json") && graph.containsFile(it) || isAcceptable(it)
          }
        }
      }

      return@withServiceTraceSpan JSHighlightingInfoBuilder.createUpdateContext(myProject, globalCondition, contextFile)
    }
  }

  /**
   * Turns a null compile result into an empty container.
   */
  private val JSLanguageServiceResultContainer?.orEmptyCompileResult: JSLanguageServiceResultContainer
    get() = this ?: JSLanguageServiceResultContainer(emptyList(), emptyList(), emptyList())

  /**
   * Returns null without a status response. When the server sets compileOverride, one forced, rich
   * project compile is sent. Otherwise every file in the config's graph is compiled explicitly and
   * the results are merged; files for which compileFile returns null are skipped.
   */
  private fun compileProjectOnStatus(config: VirtualFile, process: TypeScriptLanguageServiceQueueImpl,
                                     response: TypeScriptStatusResponse?): CompletionStage<*>? {
    if (response == null) return null
    if (response.body?.compileOverride == true) {
      val args: TypeScriptCompileFileArgs = TypeScriptCompileFileArgs().also {
        it.richResponse = true
        it.forced = true
        it.projectFileName = config.normalizedNameAndPath()?.asLocalFilePath()
      }

      return process.execute(TypeScriptCompileCommand(args), createCompileResultProcessor())
    }
    else {
      val files = ReadAction.compute<Set<VirtualFile>, RuntimeException> {
        val tsConfig = TypeScriptConfigService.Provider.parseConfigFile(myProject, config) ?: return@compute emptySet<VirtualFile>()
        val graph = JSConfigGraphCache.getService(myProject).getGraph(tsConfig)
        graph.nodes
      }
      val futures = files.mapNotNull {
        compileFile(it, true)
      }
      return sequenceFuture(futures).thenApply {
        JSLanguageServiceResultContainer.compose(it)
      }
    }
  }

  private fun addFileOnEditorOpen(file: VirtualFile, serviceObject: JSLanguageServiceObject) {
    // The service object is not read; only the file is queued.
    addToCompileQueueWithUpdate(listOf(file))
  }

  private fun isAcceptableInitialOpen(file: VirtualFile) = this.isAcceptable(file)

  private fun restartCodeAnalyzer(answer: JSLanguageServiceAnswer) {
    DaemonCodeAnalyzer.getInstance(myProject).restart()
  }

  /**
   * The answer is not read; the flag alone decides whether highlighting restarts.
   */
  private fun restartCodeAnalyzerIfNeeded(restartCodeAnalyzer: Boolean, answer: JSLanguageServiceAnswer) {
    if (restartCodeAnalyzer) {
      DaemonCodeAnalyzer.getInstance(myProject).restart()
    }
  }

  /**
   * Once the update answer arrives, files named in the sent command are queued for compiling,
   * provided the service is enabled and recompile-on-changes is on.
   */
  private fun updateFromServiceObject(serviceObject: JSLanguageServiceObject) {
    if (!isEnabled) return
    val files = getFilesToUpdateFromServiceObject(serviceObject)
    if (files.isNotEmpty() && isReCompileOnChanges) {
      addToCompileQueueWithUpdate(files)
    }
  }

  private fun updateCancellableFromServiceObject(serviceObject: JSLanguageServiceObject) {
    if (!isEnabled) return
    val files = getFilesToUpdateFromServiceObject(serviceObject)
    if (files.isNotEmpty() && isReCompileOnChanges) {
      addToCompileQueueWithUpdate(files)
    }
  }

  private fun findVirtualFileByPath(path: String): VirtualFile? {
    return LocalFileSystem.getInstance().findFileByPath(path)
  }

  //////////////////////////////////////////////////////////
  //  Acceptable detection stuff
  /////////////////////////////////////////////////////////
  private fun isAcceptableFile(project: Project, service: TypeScriptConfigService,
                               virtualFile: VirtualFile): Boolean {
    // Cheap checks come first: TypeScript files are accepted without a read action. Other files
    // need a read action and are rejected while indexing is in progress.
    if (!TypeScriptLanguageServiceUtil.IS_VALID_FILE_FOR_SERVICE.value(virtualFile)) {
      return false
    }
    if (TypeScriptLanguageServiceUtil.ACCEPTABLE_TS_FILE.value(virtualFile)) {
      return true
    }
    return ReadAction.compute<Boolean, RuntimeException> {
      if (DumbService.isDumb(project)) {
        return@compute false
      }
      return@compute isAcceptableNonTsFile(project, service, virtualFile)
    }
  }

  companion object {

    /**
     * JSON member names of server response bodies.
     */
    const val BODY_FIELD: String = "body"
    const val GENERATED_FILES_FIELD: String = "generatedFiles"
    const val PROCESSED_FILES_FIELD: String = "processedFiles"
    const val DIAGNOSTICS_FIELD: String = "diagnostics"

    /** Compiles the file once the compile queue runs it. */
    private fun queueCompileTaskUpdate(file: VirtualFile, service: TypeScriptServerServiceImpl, path: String): Update =
      object : Update(path) {
        override fun run() {
          // Runs as an implicit compile, so compileOnSave and the first-compile-as-project rule
          // both apply.
          service.compileFile(file, false)
        }
      }

    /**
     * Sends a reload for each file in the state's changed-content set, without blocking.
     */
    private fun setUpdateForVfsChangedFiles(process: TypeScriptLanguageServiceQueueImpl) {
      val serverState = process.serverState
      for (file in serverState.changedContentFiles) {
        process.executeNoBlocking(TypeScriptReloadFileCommand(file))
      }
    }

    /**
     * Completes with the results in the order of the input list once all futures finish. If any
     * fails, the returned future fails too, and an empty list completes at once with an empty
     * result.
     */
    @JvmStatic
    fun <R> sequenceFuture(futures: List<CompletableFuture<R>>): CompletableFuture<List<R>> {
      val allDone = CompletableFuture.allOf(*futures.toTypedArray())
      return allDone.thenApply {
        futures.map { it.join() }.toList()
      }
    }

    /**
     * Any source other than "tslint", including none, counts as a compiler error.
     */
    private fun isTSCompilerError(error: TypeScriptLanguageServiceAnnotationResult): Boolean {
      return !StringUtil.equals(error.source, "tslint")
    }

    /**
     * Opens and then closes init.ts from the compiler folder; both commands are queued back to
     * back without waiting.
     */
    private fun sendOpenFakeFile(service: JSLanguageServiceQueue) {
      val file = File(TypeScriptUtil.getTypeScriptCompilerFolderFile(), "typescript/init.ts")
      val open = TypeScriptCommandWithArguments("open", false, TypeScriptFileWithConfigArgs(file.absolutePath))
      val close = TypeScriptCommandWithArguments("close", false, TypeScriptFileWithConfigArgs(file.absolutePath))
      service.executeNoBlocking(open)
      service.executeNoBlocking(close)
    }

    /**
     * Only the TypeScript queue has a state to store the answer in; for other queues nothing is
     * sent.
     */
    private fun sendUpdateCodeFixesState(service: JSLanguageServiceQueue) {
      val fixes = GetCodeFixesRequest()
      if (service is TypeScriptLanguageServiceQueueImpl) {
        val state = service.serverState
        service.executeNoBlocking(fixes) {
          updateCodeFixesStateHandler(state, it)
        }
      }
    }


    /**
     * Sends each open command without blocking and hands its answer to the consumer built for that
     * file.
     */
    private fun sendInitialOpenState(
      service: JSLanguageServiceQueue,
      initialCommands: Map<JSLanguageServiceSimpleCommand, Consumer<JSLanguageServiceObject>>
    ) {
      JSLanguageServiceQueue.Holder.LOGGER.trace("Send initial state for ${service.hashCode()}")
      for ((command, consumer) in initialCommands) {
        service.executeNoBlocking(command, null) { consumer.accept(it) }
      }
    }

    @Contract("null->null")
    private fun getServerState(process: JSLanguageServiceQueue?): TypeScriptServerState? {
      return if (process is TypeScriptLanguageServiceQueueImpl && checkState(process)) {
        process.serverState
      }
      else {
        null
      }
    }

    /**
     * Rewrites path options as local paths of their resolved files, leaves out "composite" and
     * "lib", and copies the other non-null values. An empty option map is returned as is. Example:
     * rootDirs with two resolved folders becomes a list of two local paths; if none resolve, the
     * key is left out.
     */
    private fun expandUrls(tsConfig: TypeScriptConfig): Map<String, Any> {
      val rawCompilerOptions = tsConfig.rawCompilerOptions
      if (rawCompilerOptions.isEmpty()) {
        return rawCompilerOptions
      }
      val result = HashMap<String, Any>()

      for ((key, value) in rawCompilerOptions) {
        if (key == null) continue
        when (key) {
          "baseUrl" -> addUrl(key, tsConfig.baseUrl, result)
          "composite" -> {
            // omitted from the result
          }
          "lib" -> {
            // omitted from the result
          }
          "rootDir" -> addUrl(key, tsConfig.rootDirFile, result)
          "rootDirs" -> addUrls(key, tsConfig.rootDirsFiles, result)
          "typeRoots" -> addUrls(key, tsConfig.typeRoots, result)
          else -> value?.let { result[key] = it }
        }
      }
      return result
    }

    /**
     * The key is left out when the file is missing or its path cannot be normalized.
     */
    private fun addUrl(key: String, url: VirtualFile?, result: MutableMap<String, Any>) {
      val path = url?.let { normalizedNameAndPath(it)?.let { path -> path.asLocalFilePath() } }
      path?.let { result[key] = it }
    }

    private fun addUrls(key: String, urls: Collection<VirtualFile>, result: MutableMap<String, Any>) {
      if (urls.isEmpty()) return
      val paths = urls.mapNotNull { url ->
        normalizedNameAndPath(url)?.let { path -> path.asLocalFilePath() }
      }
      if (paths.isNotEmpty()) {
        result[key] = paths
      }
    }

    /**
     * Gives the offset where the last line starts. Example: "x\ny" with 2 lines gives 2. "x\ny\n"
     * with 3 lines gives 4, the length, since the last line is empty. A line count of 0 gives 0.
     */
    @JvmStatic
    fun getLastLineStartOffsetFromText(contentToSent: CharSequence, lineCount: Int): Int {
      return if (lineCount == 0) {
        0
      }
      else if (StringUtil.endsWithChar(contentToSent, '\n')) {
        contentToSent.length
      }
      else {
        StringUtil.lastIndexOf(contentToSent, '\n', 0, contentToSent.length) + 1
      }
    }

    /**
     * Counts newlines plus one, so empty text has one line and a trailing newline adds an empty
     * last line.
     */
    @JvmStatic
    fun getLineCountForText(contentToSent: CharSequence): Int {
      return StringUtil.countNewLines(contentToSent) + 1
    }

    /**
     * Only unsaved documents give text, as an immutable snapshot.
     */
    private fun getDocumentText(instance: FileDocumentManager, document: Document): CharSequence? {
      return if (instance.isDocumentUnsaved(document)) {
        document.immutableCharSequence
      }
      else {
        null
      }
    }

    /**
     * Delay = min(max, base + lines × per-1000-lines rate ÷ 1000), with a separate rate for JSX
     * files, and just the base when no document exists. Example: base 100, rate 20, max 500 and
     * 3000 lines give min(500, 160) = 160 ms.
     */
    private fun getGeterrDelay(psiFile: PsiFile, file: VirtualFile): Int {
      val base = Registry.intValue("typescript.service.geterr.delayMs")
      val document = FileDocumentManager.getInstance().getDocument(file) ?: return base
      val additionalDelayPer1000Lines = if (DialectDetector.isJSX(psiFile)) {
        Registry.intValue("typescript.service.geterr.additionalDelayPer1000LinesMs.jsx")
      }
      else {
        Registry.intValue("typescript.service.geterr.additionalDelayPer1000LinesMs")
      }
      return min(Registry.intValue("typescript.service.geterr.maxDelayMs"),
                 base + document.lineCount * additionalDelayPer1000Lines / 1000)
    }

    private fun getFilesToUpdateFromServiceObject(serviceObject: JSLanguageServiceObject): List<VirtualFile> {
      return when (serviceObject) {
        is TypeScriptFileObject -> {
          // Files the local file system cannot find are dropped.
          val file = serviceObject.file?.let { LocalFileSystem.getInstance().findFileByPath(it.path) }
          listOfNotNull(file)
        }
        is TypeScriptCommandSetRequest -> {
          // Nested requests are searched recursively; only the keys of the map are read.
          serviceObject.nestedRequests.entries.flatMap { (nestedObject) -> getFilesToUpdateFromServiceObject(nestedObject) }
        }
        else -> {
          emptyList()
        }
      }
    }

    private fun parseAnnotationResult(gson: Gson,
                                      bodyProperty: JsonElement,
                                      project: Project,
                                      languageServiceInfo: LanguageServiceInfo?): List<JSAnnotationError> {
      if (!bodyProperty.isJsonObject) {
        return emptyList()
      }
      else {
        val response = gson.fromJson(bodyProperty, TypeScriptDiagnosticsResponse::class.java)
        // Diagnostics of every file in the response are flattened, and duplicates removed; a null
        // response gives an empty list.
        return response?.infos?.flatMap { body ->
          parseDiagnosticsForFile(body.file?.path, body.diagnostics, project, languageServiceInfo)
        }?.distinct() ?: emptyList()
      }
    }

    private fun parseCompileResult(gson: Gson,
                                   bodyProperty: JsonElement,
                                   project: Project,
                                   languageServiceInfo: LanguageServiceInfo?): List<JSAnnotationError> {
      if (!bodyProperty.isJsonObject) {
        return ContainerUtil.emptyList()
      }
      // Emit diagnostics are grouped per file like diagnostics responses and are deduplicated the
      // same way.
      val emitResult = gson.fromJson(bodyProperty, EmitResult::class.java)
      return emitResult?.diagnostics?.flatMap { body ->
        parseDiagnosticsForFile(body.file?.path, body.diagnostics, project, languageServiceInfo)
      }?.distinct() ?: emptyList()
    }

    @JvmStatic
    fun parseDiagnosticsForFile(fileName: String?,
                                diagnostics: Array<TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnostics>?,
                                project: Project,
                                languageServiceInfo: LanguageServiceInfo?): List<JSAnnotationError> {
      // Each diagnostic becomes one annotation for the given file name; null diagnostics give
      // none.
      return diagnostics?.map {
        TypeScriptLanguageServiceAnnotationResult.buildAnnotation(project, fileName, it, languageServiceInfo)
      } ?: emptyList()
    }

    private fun queueProjectErrorsTask(
      process: TypeScriptLanguageServiceQueueImpl, command: JSLanguageServiceCommand,
    ) {
      // Dropped when the queue is missing or invalid.
      if (!checkState(process)) {
        return
      }
      process.executeNoBlocking(command)
    }

    protected fun checkState(process: JSLanguageServiceQueue?): Boolean {
      return if (process == null) false else process.isValid
    }

    /**
     * Shared by every instance and reset when the test's disposable is disposed.
     */
    private var ourPreventInitializationInTest = false

    @TestOnly
    fun preventInitializationInTest(disposable: Disposable) {
      ourPreventInitializationInTest = true
      Disposer.register(disposable) { ourPreventInitializationInTest = false }
    }

    /**
     * Waits for each future in turn, rethrowing interruption and failure wrapped in
     * RuntimeException, and drops null results.
     */
    private fun sequenceFutureLambda(futures: List<CompletableFuture<out Any>>, ignored: Void?): List<Any> {
      return futures.mapNotNull { future ->
        try {
          future.get()
        }
        catch (e: InterruptedException) {
          throw RuntimeException(e)
        }
        catch (e: ExecutionException) {
          throw RuntimeException(e)
        }
      }
    }

    /**
     * Codes are stored as strings, so getServiceFixes compares them with errorCode.toString().
     */
    private fun toErrorCode(element: JsonElement): String {
      return if (element.isJsonPrimitive) element.asString else ""
    }

    /**
     * A missing or non-array body leaves the known fixable codes unchanged; otherwise the set
     * replaces them.
     */
    private fun updateCodeFixesStateHandler(state: TypeScriptServerState, answer: JSLanguageServiceAnswer) {
      val body = answer.element.get("body")
      if (body == null || !body.isJsonArray) {
        return
      }
      val array = body.asJsonArray
      state.setErrorCodes(array.asSequence()
        .map { obj -> TypeScriptServerServiceImpl.toErrorCode(obj) }
        .toSet())
    }
  }
}
