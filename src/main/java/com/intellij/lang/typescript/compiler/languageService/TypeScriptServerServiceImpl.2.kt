package com.intellij.lang.typescript.compiler.languageService

import com.google.gson.JsonObject
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.lang.javascript.DialectDetector
import com.intellij.lang.javascript.ecmascript6.TypeScriptAnnotatorCheckerProvider
import com.intellij.lang.javascript.inspections.JSInspectionSuppressor
import com.intellij.lang.javascript.integration.JSAnnotationError
import com.intellij.lang.javascript.linter.JSLinterExecutionSuppressor
import com.intellij.lang.javascript.service.JSAnnotationErrorsFilter
import com.intellij.lang.javascript.service.JSAsyncLanguageServiceBase
import com.intellij.lang.javascript.service.JSLanguageServiceFileCommandCache
import com.intellij.lang.javascript.service.JSLanguageServiceQueue
import com.intellij.lang.javascript.service.JSLanguageServiceQueue.Holder.LOGGER
import com.intellij.lang.javascript.service.JSLanguageServiceToolWindowInfoReporter
import com.intellij.lang.javascript.service.futureWithServiceTraceSpan
import com.intellij.lang.javascript.service.withScopedServiceTraceSpan
import com.intellij.lang.javascript.service.withServiceTraceSpan
import com.intellij.lang.javascript.service.normalizedNameAndPath
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceNodeStdProtocolBase
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceProtocol
import com.intellij.lang.javascript.service.protocol.LocalFilePath.Companion.asLocalFilePath
import com.intellij.lang.typescript.compiler.TypeScriptCompilerService
import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings
import com.intellij.lang.typescript.compiler.TypeScriptLanguageServiceAnnotatorCheckerProvider
import com.intellij.lang.typescript.compiler.languageService.TypeScriptLanguageServiceUtil.TypeScriptUseServiceState
import com.intellij.lang.typescript.compiler.languageService.TypeScriptLanguageServiceUtil.checkProject
import com.intellij.lang.typescript.compiler.languageService.TypeScriptLanguageServiceUtil.ourUseService
import com.intellij.lang.typescript.compiler.languageService.codeFixes.TypeScriptLanguageServiceFixSet
import com.intellij.lang.typescript.compiler.languageService.codeFixes.TypeScriptSuppressByCommentFix
import com.intellij.lang.typescript.compiler.languageService.protocol.TypeScriptLanguageServiceCache
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.ProjectInfoRequest
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.ProjectInfoRequestArgs
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptCloseEditorCommand
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptFileObject
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptProjectInfoResponse
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Condition
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Ref
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.util.ThreeState
import com.intellij.util.concurrency.annotations.RequiresReadLock
import com.intellij.util.containers.ContainerUtil
import java.util.concurrent.CompletableFuture
import java.util.function.Consumer

open class TypeScriptServerServiceImpl protected constructor(project: Project) : TypeScriptCompilerService(project) {
  @JvmField
  protected val mySettings: TypeScriptCompilerSettings
  private val myQuickFixCache: JSLanguageServiceFileCommandCache
  private val myFileFilter: Condition<VirtualFile>
  private var disposeStack: Throwable? = null

  fun getProjectInfo(config: VirtualFile?, file: VirtualFile?): CompletableFuture<TypeScriptProjectInfoResponse>? {
    return futureWithServiceTraceSpan(this, "getProjectInfo", myLifecycleSpan) {
      // Returns null rather than a failed future when there is no process or its state check
      // fails.
      val process = process ?: return@futureWithServiceTraceSpan null
      if (!checkState(process)) {
        return@futureWithServiceTraceSpan null
      }
      val args = ProjectInfoRequestArgs().also {
        it.file = file?.normalizedNameAndPath()?.asLocalFilePath()
        it.projectFileName = config?.normalizedNameAndPath()?.asLocalFilePath()
        // Asks the server to include the list of file names in the project info.
        it.needFileNameList = true
      }
      sendCommand(ProjectInfoRequest(args)) { _, answer -> gson.fromJson(answer.element, TypeScriptProjectInfoResponse::class.java) }
    }
  }

  override fun closeLastEditor(file: VirtualFile) {
    withServiceTraceSpan(this, "closeLastEditor", myLifecycleSpan) {
      if (!checkProject(myProject)) return@withServiceTraceSpan

      // In unit test mode the context check is skipped unless the service is explicitly set to
      // DO_NOT_USE.
      if (isServiceCreated &&
          (!isDisabledByContext(file) || ApplicationManager.getApplication().isUnitTestMode && ourUseService != TypeScriptUseServiceState.DO_NOT_USE)) {
        // When a main file is configured, closing its editor is not reported, so the server keeps
        // that file open.
        if (mySettings.useMainFile()) {
          val mainFile = getMainFile()
          if (file == mainFile) {
            return@withServiceTraceSpan
          }
        }
        val arguments = TypeScriptFileObject()
        // The file path is set on the arguments after the command is built; the command holds the
        // same arguments object.
        val command = TypeScriptCloseEditorCommand(arguments, file)
        arguments.file = file.normalizedNameAndPath()?.asLocalFilePath()
        sendCommand(command)
      }
    }
  }

  override fun getServiceFixes(file: PsiFile, element: PsiElement?, result: JSAnnotationError): Collection<IntentionAction> {
    return withServiceTraceSpan(this, "getServiceFixes", myLifecycleSpan) {
      if (result !is TypeScriptLanguageServiceAnnotationResult) return@withServiceTraceSpan emptyList()
      val code = result.errorCode
      // An error code of -1 carries no code, so no fixes can be matched to it.
      if (code == -1) {
        return@withServiceTraceSpan emptyList()
      }
      val process = process
      // Without a running process or server state, the set is empty, so every compiler error takes
      // the suppress-only path.
      val tsCompilerCodesErrorCodes = process?.serverState?.errorCodeFixes ?: setOf<String>()
      val isSuggestion = "suggestion" == result.category
      val isTSCompilerError = isTSCompilerError(result)
      // Compiler errors whose code the server reports no fixes for, or files without a virtual
      // file, get at most a suppress-by-comment action; suggestions get nothing.
      if (!tsCompilerCodesErrorCodes.contains(code.toString()) && isTSCompilerError || file.virtualFile == null) {
        return@withServiceTraceSpan if (isSuggestion) emptyList() else listOfNotNull(getSuppressAction(element))
      }
      val set = createFixSet(file, myQuickFixCache, result)
      val resultActions = ArrayList<IntentionAction>(set.fixes)
      // The suppress action is appended after the service fixes, and only for compiler errors that
      // are not suggestions.
      if (!isSuggestion && isTSCompilerError) {
        ContainerUtil.addIfNotNull(resultActions, getSuppressAction(element))
      }
      resultActions
    }
  }

  protected open fun createFixSet(file: PsiFile,
                                  cache: JSLanguageServiceFileCommandCache,
                                  typescriptResult: TypeScriptLanguageServiceAnnotationResult): TypeScriptLanguageServiceFixSet {
    return TypeScriptLanguageServiceFixSet(file.project, cache, file.virtualFile, typescriptResult, null)
  }

  private fun getSuppressAction(element: PsiElement?): TypeScriptSuppressByCommentFix? {
    return if (element != null) TypeScriptSuppressByCommentFix(JSInspectionSuppressor.getHolderClass(element)) else null
  }

  @RequiresReadLock
  override fun openEditor(file: VirtualFile) {
    withServiceTraceSpan(this, "openEditor", myLifecycleSpan) {
      if (!checkProject(myProject)) {
        return@withServiceTraceSpan
      }

      if (isServiceCreated &&
          (!isDisabledByContext(file) || ApplicationManager.getApplication().isUnitTestMode && ourUseService != TypeScriptUseServiceState.DO_NOT_USE)
      ) {
        val command = createOpenEditorCommand(file) ?: return@withServiceTraceSpan
        val process = process ?: return@withServiceTraceSpan
        // Sent without blocking; the callback only logs that the editor was opened.
        process.executeNoBlocking(command, null) {
          LOGGER.trace("Editor opened in the language service: " + file.path)
        }
      }
    }
  }


  override fun checkCanUseService(): Boolean {
    val canUseQuickFixes = getCanStartProcessState() !== ThreeState.NO
    // Without recompile-on-changes, the service stays usable only while the failure count is below
    // aliveCheckCount.
    return canUseQuickFixes && (mySettings.isRecompileOnChanges || myFailCount.get() < aliveCheckCount)
  }

  override suspend fun highlightSuspending(file: PsiFile): List<JSAnnotationError>? {
    return withScopedServiceTraceSpan(this, "highlight", myLifecycleSpan) {
      super.highlightSuspending(file)
    }
  }

  override fun canHighlight(file: PsiFile): Boolean {
    val context = file.virtualFile ?: return false
    if (isDisabledByContext(context)) {
      return false
    }
    return checkAnnotationProvider(file)
  }

  override fun isAcceptableForHighlighting(file: PsiFile): Boolean {
    // Files of unknown dialect are rejected; JavaScript is accepted only when its tsconfig allows
    // JS.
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
    if (ourPreventInitializationInTest) {
      // Records where the server was disposed so a later forbidden initialization in tests can
      // point back to it.
      disposeStack = Exception("Server was disposed here.")
    }
  }

  @RequiresReadLock
  override fun createLanguageServiceQueue(): JSLanguageServiceQueue? {
    LOGGER.trace("Attempting to create TypeScript server service queue")

    val application = ApplicationManager.getApplication()
    val interpreter = TypeScriptLanguageServiceUtil.getNodeInterpreter(myProject)
    val hasInterpreter = interpreter != null

    val prevValue = canStartProcessState
    // The previous value is kept so showInterpreterError can decide whether to report a change; a
    // missing interpreter always makes this NO.
    canStartProcessState = ThreeState.fromBoolean(hasInterpreter)
    if (!hasInterpreter) {
      LOGGER.warn("No interpreter found - cannot create language service queue.")
      // In unit tests the interpreter is resolved again with explicit settings, to log whether it
      // could not be found at all or was found but failed validation.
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

    // The ready consumer is created before the queue exists, so it receives the queue through this
    // reference, which is set only after construction succeeds.
    val serviceRef = Ref.create<TypeScriptLanguageServiceQueueImpl>()

    val readyConsumer: Consumer<JsonObject> = createReadyConsumer(serviceRef)

    val protocol = createProtocol(readyConsumer, getServicePath())
    if (protocol == null) {
      LOGGER.debug("No protocol - cannot create language service queue")
      return null
    }

    // Fails only after a protocol was created, so a test that forbids initialization gets an
    // exception carrying the stack of the last resetState call as its cause.
    if (ourPreventInitializationInTest && application.isUnitTestMode) {
      throw IllegalStateException(
        "TypeScript Server Service " + this +
        " is being initialized, even though it should not. This usually means that an incorrect server is chosen for handling the request."
        , disposeStack)
    }

    // The tool window reporter is made active only while no failures have been counted.
    val setActive = myFailCount.get() == 0L
    val errorReporter = if (myToolWindowManager != null) {
      val reporter = JSLanguageServiceToolWindowInfoReporter(myProject, processName, myToolWindowManager, setActive)
      reporter
    }
    else {
      this.defaultReporter
    }
    val initializer = initializedCallback


    var service: TypeScriptLanguageServiceQueueImpl? = null
    var state: TypeScriptServerState? = null
    try {
      val tsServicePath = getServicePath()
      // Cancellation is checked before any process state is built, so a cancelled request leaves
      // nothing to dispose.
      ProgressManager.checkCanceled()
      if (JSLinterExecutionSuppressor.executionIsSuppressed(tsServicePath)) {
        LOGGER.debug("Package " + tsServicePath + " suppressed by JSLinterExecutionSuppressor - cannot create language service queue")
        return null
      }

      state = createLanguageServiceState(protocol, errorReporter, this.createLSCache(), tsServicePath)


      service = TypeScriptLanguageServiceQueueImpl(myProject, protocol, this.myProcessConnector, errorReporter, createLSCache(), state)

      if (protocol is JSLanguageServiceNodeStdProtocolBase
          && Registry.`is`("js.language.service.log.messages")) {
        protocol.startMessageStreamLogging("typescript")
        // Message logging is stopped when the queue is disposed, tying the stream's lifetime to
        // the queue.
        Disposer.register(service) { protocol.stopMessageStreamLogging() }
      }
      serviceRef.set(service)
      // The initializer runs after serviceRef is set, so an early ready event can already reach
      // the queue.
      initializer.accept(service)
      LOGGER.trace("New service queue was created and initialized: " + service.hashCode())
      return service
    }
    catch (t: Throwable) {
      // dispose left garbage
      LOGGER.info("Error during language service queue initialization.", t)
      // On failure, dispose the queue if it was built, since it owns the state; otherwise dispose
      // the orphaned state alone, then rethrow so the caller sees the original error.
      if (service != null) {
        Disposer.dispose(service)
      }
      else state?.let { Disposer.dispose(it) }
      throw t
    }
  }

  private fun createLanguageServiceState(
    protocol: JSLanguageServiceProtocol,
    reporter: JSAsyncLanguageServiceBase.JSLanguageServiceInfoReporter,
    cacheData: TypeScriptLanguageServiceCache,
    servicePath: String
  ): TypeScriptServerState {
    val filter: JSAnnotationErrorsFilter = object : JSAnnotationErrorsFilter {
      override suspend fun process(path: String, errors: List<JSAnnotationError>): List<JSAnnotationError>? {
        // Empty lists are returned as is, before the read-access assertion and file lookups.
        if (errors.isEmpty()) return errors
        ApplicationManager.getApplication().assertReadAccessAllowed()
        val vFile = LocalFileSystem.getInstance().findFileByPath(path)
        if (vFile != null) {
          val psiFile = PsiManager.getInstance(myProject).findFile(vFile)
          if (psiFile != null && psiFile.isValid) {
            return postprocessErrors(psiFile, errors)
          }
        }
        // If the path has no valid PSI file, errors are passed through without postprocessing.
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

    state.projectErrors.addReceivedDiagnosticsListener { data ->
      val file = LocalFileSystem.getInstance().findFileByPath(
        data.path)
      // Diagnostics for paths that are not in the local file system are dropped.
      if (file == null) return@addReceivedDiagnosticsListener
      receivedDiagnosticInfo(file, data.kind, data.errors)
    }
    return state
  }

  companion object {
    var ourPreventInitializationInTest: Boolean = false
  }
}
