package com.intellij.lang.typescript.compiler.languageService

import com.intellij.lang.javascript.DialectDetector
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil
import com.intellij.lang.javascript.integration.JSAnnotationError
import com.intellij.lang.javascript.service.JSLanguageServiceFileCommandCache
import com.intellij.lang.javascript.service.JSLanguageServiceQueue
import com.intellij.lang.javascript.service.JSLanguageServiceResultContainer
import com.intellij.lang.javascript.service.JSLanguageServiceUpdateContext
import com.intellij.lang.javascript.service.normalizedNameAndPath
import com.intellij.lang.javascript.service.withServiceTraceSpan
import com.intellij.lang.javascript.service.protocol.LocalFilePath.Companion.asLocalFilePath
import com.intellij.lang.typescript.compiler.TypeScriptCompilerService
import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.StatusCommand
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptCompileCommand
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptCompileFileArgs
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptFileWithConfigArgs
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptReloadProjectsCommand
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptServiceCommandClean
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptStatusResponse
import com.intellij.lang.typescript.compiler.ui.TypeScriptServerServiceSettings
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Condition
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.serviceContainer.NonInjectable
import com.intellij.util.concurrency.AppExecutorUtil
import com.intellij.util.concurrency.annotations.RequiresReadLock
import com.intellij.util.text.SemVer
import com.intellij.util.ui.update.Update
import io.opentelemetry.api.trace.Span
import kotlinx.coroutines.channels.Channel
import org.jetbrains.annotations.TestOnly
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap

open class TypeScriptServerServiceImpl @NonInjectable protected constructor(project: Project,
                                                                            consoleId: String
) : TypeScriptCompilerService(project, consoleId) {

  private class ReceivedDiagnosticInfo(val kind: DiagnosticEventKind, val errors: List<JSAnnotationError>)


  @JvmField
  protected val mySettings: TypeScriptCompilerSettings = TypeScriptCompilerSettings.getSettings(project)

  private val myQuickFixCache = JSLanguageServiceFileCommandCache(this)

  private val myMessageBus = TypeScriptMessageBus.get(project)

  private var disposeStack: Throwable? = null

  private val projectLoadingSpans = ConcurrentHashMap<String, Span>()

  private val myPendingChannels = ConcurrentHashMap<VirtualFile, MutableList<Channel<ReceivedDiagnosticInfo>>>()

  override val processName: String
    get() = "TypeScript"

  override val serviceVersion: SemVer?
    get() = serverStateIfStarted?.serverVersion

  constructor(project: Project) : this(project, "Console")

  private val myFileFilter: Condition<VirtualFile>

  init {
    val service = TypeScriptConfigService.Provider.get(project)
    // Files pass only while the service is enabled, are in the local file system, and the subclass
    // hook accepts them.
    myFileFilter = Condition { isEnabled && (it.isInLocalFileSystem && isAcceptableNonTsFile(project, service, it)) }
    TypeScriptConfigService.Provider.get(project).addConfigListener({ config ->
      val state = serverStateIfStarted ?: return@addConfigListener
      // Any config change drops the "already compiled" mark for that config, so the next
      // non-explicit compile rebuilds the whole project.
      state.clearCompiledProject(config.path)
      val defaultConfig = state.defaultConfig
      // Only a change to the server's default config schedules a fresh update; the Update is keyed
      // by that config, so repeated changes to it merge into one pending update.
      if (defaultConfig != null && defaultConfig == config) {
        state.addUpdate(object : Update(defaultConfig) {
          override fun run() {
            // The service may have been torn down between scheduling and running, so creation is
            // checked again before the update context is built under a read lock.
            if (isServiceCreated) update(ReadAction.compute<JSLanguageServiceUpdateContext, Throwable> { createUpdateContext(defaultConfig) })
          }
        })
      }
    }, this)
  }

  /**
   * By default a non-TS file is accepted only if it is a JavaScript dialect file and its preferred
   * directly-including config has allowJs set to true; a missing config counts as not allowed.
   */
  protected open fun isAcceptableNonTsFile(project: Project, service: TypeScriptConfigService, virtualFile: VirtualFile): Boolean = DialectDetector.JAVASCRIPT_FILE_TYPES.contains(virtualFile.fileType) &&
                                                                                                                                    service.getDirectIncludePreferableConfig(virtualFile)?.allowJs() == true

  override fun sendCleanCommandToCompiler(command: TypeScriptServiceCommandClean) = withServiceTraceSpan("sendCleanCommandToCompiler") {
    if (!isServiceCreated) return@withServiceTraceSpan
    getProcess()?.let {
      val configFile = command.compilerId
      // A null or blank compiler id reloads every project; otherwise only the project of that
      // config file is reloaded.
      if (configFile.isNullOrBlank()) {
        sendCommand(TypeScriptReloadProjectsCommand())
      }
      else {
        sendCommand(TypeScriptReloadProjectsCommand(TypeScriptFileWithConfigArgs().apply { projectFileName = configFile.asLocalFilePath() }))
      }
      // Caches are reset after the reload command has been sent.
      it.resetCaches()
    }
  }

  override fun processVfsChangesForFiles(contentChanged: Collection<TypeScriptCompilerService.UpdateFileInfo>) {
    if (!isEnabled) return
    // Duplicate files are dropped by the HashSet before they are queued.
    if (isReCompileOnChanges) addToCompileQueueWithUpdate(contentChanged.mapTo(HashSet()) { it.file })
    serverStateIfStarted?.apply { contentChanged.forEach { addFileToContentChangedQueue(it) } }
  }

  private fun addToCompileQueueWithUpdate(files: Collection<VirtualFile>) = ReadAction.run<Throwable> { addToCompileQueueWithUpdateImpl(files) }

  @RequiresReadLock
  private fun addToCompileQueueWithUpdateImpl(files: Collection<VirtualFile>) {
    if (!isReCompileOnChanges || !isEnabled) return
    val tsFiles = getFileNamesForCompilation(files)
    if (tsFiles.isEmpty()) return
    // Equal TypeScriptCompileUpdater instances collapse pending compile updates into one, so a
    // burst of changes triggers a single update; 10 is the Update priority.
    serverStateIfStarted?.addUpdate(object : Update(TypeScriptCompileUpdater(), 10) {
      override fun run() {
        if (isServiceCreated) ReadAction.compute<JSLanguageServiceUpdateContext, Throwable> { createUpdateContext(null) }.apply { update(this) }
      }
    })
    // Files are queued even if no server state exists yet, in which case no update is scheduled.
    addToCompileQueue(tsFiles)
  }

  @TestOnly
  fun assertProcessStarted() {
    check(getProcess() != null) { "The language service process was not started" }
    // Clearing the stored dispose trace lets a test start from a clean state after the check
    // passes.
    disposeStack = null
  }


  private fun getFileNamesForCompilation(files: Collection<VirtualFile>): List<String> {
    val scope = scope
    return files.mapNotNull { file ->
      file.takeIf {
        // Files that are invalid, not local, outside the scope, or marked as generated by the
        // service are skipped; files with no normalized path are dropped by mapNotNull.
        it.isInLocalFileSystem &&
        it.isValid &&
        scope.accept(it) &&
        it.getUserData(JSLanguageServiceQueue.Holder.GENERATED_FILE_MARKER) == null
      }?.normalizedNameAndPath()
    }
  }

  override fun getServiceSettings(): TypeScriptServerServiceSettings? {
    return null
  }

  override fun isDisabledByContext(context: VirtualFile): Boolean {
    return !TypeScriptLanguageServiceUtil.isServiceEnabled(myProject)
  }

  override fun compileFile(file: VirtualFile, explicit: Boolean): CompletableFuture<JSLanguageServiceResultContainer>? {
    return getProcess()?.takeIf { it.checkState() }?.let {
      val state = it.serverState
      val normalizedPath = file.path
      // Definition files and files that fail the acceptable-TS filter are never compiled one by
      // one.
      if (TypeScriptUtil.isDefinitionFile(normalizedPath) || !TypeScriptLanguageServiceUtil.ACCEPTABLE_TS_FILE.value(file)) {
        return null
      }
      val typeScriptConfig = ReadAction.compute<TypeScriptConfig?, Throwable> { TypeScriptConfigService.Provider.get(myProject).getPreferableConfig(file) }
      // A config that explicitly turns compileOnSave off blocks only implicit compiles; an
      // explicit request still goes through.
      if (typeScriptConfig != null && !explicit && typeScriptConfig.hasExplicitCompileOnSave() && !typeScriptConfig.compileOnSave()) {
        return null
      }
      setUpdateForVfsChangedFiles(it)
      // The first implicit compile under a config that is not yet compiled becomes a full project
      // compile instead of a single-file compile.
      if (!explicit && typeScriptConfig != null && !state.isProjectCompiled(typeScriptConfig.configFile.path)) {
        return compileProject(typeScriptConfig.configFile)
      }
      val args = TypeScriptCompileFileArgs()
      // Explicit requests ask for a rich response and force the compile.
      args.richResponse = explicit
      args.forced = explicit
      args.file = file.normalizedNameAndPath()?.asLocalFilePath()
      args.projectFileName = typeScriptConfig?.configFile?.normalizedNameAndPath()?.asLocalFilePath()
      setMacroParamsIfNeeded(args, file)
      val command = TypeScriptCompileCommand(args)
      return it.execute(command, createCompileResultProcessor())?.thenApply { it }
    }
  }

  override fun compileProject(config: VirtualFile): CompletableFuture<JSLanguageServiceResultContainer>? {
    return getProcess()?.takeIf { it.checkState() }?.let { process ->
      val state = process.serverState
      val configFile = config.path
      // The project is marked compiled before the request is sent, so concurrent implicit file
      // compiles do not start a second full project compile.
      state.setProjectCompiled(configFile)
      setUpdateForVfsChangedFiles(process)
      val statusCommand = StatusCommand()
      val statusResponse =
        process.execute<TypeScriptStatusResponse?>(statusCommand) { _, answer -> getGson().fromJson(answer.element, TypeScriptStatusResponse::class.java) }

      // The compile command is sent only after the status request completes, and it runs on the
      // app executor pool; if the status call returns null, the method returns null.
      statusResponse?.thenComposeAsync({ _ ->
        val args = TypeScriptCompileFileArgs()
        args.projectFileName = config.normalizedNameAndPath()?.asLocalFilePath()
        val command = TypeScriptCompileCommand(args)

        process.execute(command, createCompileResultProcessor())
      }, AppExecutorUtil.getAppExecutorService())
    }
  }

  // All instances are equal, so pending compile updates collapse into one.
  private class TypeScriptCompileUpdater {
    /**
     * Hashing on the class keeps every instance equal, as equals requires.
     */
    override fun hashCode(): Int = javaClass.hashCode()

    override fun equals(other: Any?): Boolean = other != null && javaClass == other.javaClass
  }

  override fun update(context: JSLanguageServiceUpdateContext): CompletableFuture<Boolean>? {
    // The update runs synchronously here, so callers get null rather than a future.
    updateImpl(context)
    return null
  }

  companion object {

    const val BODY_FIELD: String = "body"
    const val GENERATED_FILES_FIELD: String = "generatedFiles"
    const val PROCESSED_FILES_FIELD: String = "processedFiles"
    const val DIAGNOSTICS_FIELD: String = "diagnostics"

    var ourPreventInitializationInTest: Boolean = false

  }
}
