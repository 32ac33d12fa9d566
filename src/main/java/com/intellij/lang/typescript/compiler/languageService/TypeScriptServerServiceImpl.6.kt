package com.intellij.lang.typescript.compiler.languageService

import com.google.gson.JsonObject
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.lang.javascript.JavaScriptBundle
import com.intellij.lang.javascript.config.graph.JSImportGraph
import com.intellij.lang.javascript.integration.JSAnnotationError
import com.intellij.lang.javascript.service.JSHighlightingInfoBuilder
import com.intellij.lang.javascript.service.JSLanguageServiceAnnotationResult
import com.intellij.lang.javascript.service.JSLanguageServiceCacheableCommand
import com.intellij.lang.javascript.service.JSLanguageServiceExecutor
import com.intellij.lang.javascript.service.JSLanguageServiceQueue
import com.intellij.lang.javascript.service.JSLanguageServiceUpdateContext
import com.intellij.lang.javascript.service.normalizedNameAndPath
import com.intellij.lang.javascript.service.withServiceTraceSpan
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceAnswer
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject
import com.intellij.lang.javascript.service.protocol.LocalFilePath
import com.intellij.lang.javascript.service.ui.JSLanguageServiceToolWindowManager
import com.intellij.lang.typescript.compiler.TypeScriptCompilerConfigUtil
import com.intellij.lang.typescript.compiler.TypeScriptCompilerService
import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings
import com.intellij.lang.typescript.compiler.TypeScriptService
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.SemanticDiagnosticsSyncRequest
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.SuggestionDiagnosticsSyncRequest
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.SyntacticDiagnosticsSyncRequest
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptCompileFileArgs
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptLanguageServiceUpdateCommand
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptDiagnosticsResponse
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil
import com.intellij.lang.typescript.tsconfig.TypeScriptFileImportsFactory
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.application.readAction
import com.intellij.openapi.progress.checkCanceled
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.StartupManager
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.ThreeState
import java.util.concurrent.Future

open class TypeScriptServerServiceImpl(
    project: Project,
    @JvmField protected val mySettings: TypeScriptCompilerSettings
) : TypeScriptCompilerService(project) {

    private val scope: GlobalSearchScope get() = TypeScriptCompilerConfigUtil.getCompileScope(myProject)
    private val languageServiceInfo: LanguageServiceInfo?
        get() = serverStateIfStarted?.languageServiceInfo

    protected fun processInternalError(element: JsonObject, path: String): List<JSAnnotationError> {
        val success = element.get("success")
        val message = element.get("message")
        // Only an explicit "success": false together with a message counts as an internal error; a
        // missing field or success true gives an empty list.
        if (success != null && success.asBoolean == false && message != null) {
            val errorMessage = message.asString
            // In unit test mode the failure is logged as an error so that tests fail on it, while
            // in normal use it is only a warning.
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
                process?.executeNoBlocking(command, null) { serviceObject: JSLanguageServiceObject ->
                    if (serviceObject !is JSLanguageServiceAnswer) {
                        // Any reply that is not an answer, such as an error object, marks the
                        // running server state as ERROR; if no server has started, nothing is
                        // recorded.
                        serverStateIfStarted?.state = ServerState.ERROR
                    }
                }
            }
    }

    override suspend fun updateCancellable(context: JSLanguageServiceUpdateContext) {
        checkCanceled()
        val command = getUpdateFilesCommand(context)
        checkCanceled()
        // With no running process the update is dropped without error.
        val process = process ?: return

        // Same state handling as the non-blocking update, but this call suspends until the service
        // replies. Cancellation is checked before and after building the command so a cancelled
        // caller never sends it.
        process.executeSuspending(command) { serviceObject: JSLanguageServiceObject ->
            if (serviceObject !is JSLanguageServiceAnswer) {
                serverStateIfStarted?.state = ServerState.ERROR
            }
        }
    }

    protected fun getUpdateFilesCommand(context: JSLanguageServiceUpdateContext): TypeScriptLanguageServiceUpdateCommand {
        // The timestamps are copied into a new map, so changes to the context after this call do
        // not alter the command being built.
        val openFiles = HashMap(context.timestamps)
        val modifiedFiles: MutableMap<LocalFilePath?, String?> = HashMap<LocalFilePath?, String?>()
        modifiedFiles.putAll(context.openContents)
        // Unsaved contents are added after open contents, so for a path in both maps the unsaved
        // text replaces the open-file text sent to the service.
        modifiedFiles.putAll(context.unsavedContents)
        return TypeScriptLanguageServiceUpdateCommand(openFiles, modifiedFiles)
    }

    protected fun createGetErrCommand(file: PsiFile, path: String): Collection<JSLanguageServiceCacheableCommand> {
        // All three requests carry the same project file name, which may be null for a standard
        // config file name.
        val projectFileName = TypeScriptConfigUtil.getNonStandardProjectFileName(file)
        return listOf(
            SemanticDiagnosticsSyncRequest(path, projectFileName),
            SyntacticDiagnosticsSyncRequest(path, projectFileName),
            SuggestionDiagnosticsSyncRequest(path, projectFileName)
        )
    }

    /**
     * Main-file mode needs both the setting turned on and a non-empty main file path; a path that
     * is set but empty falls back to per-config checks.
     */
    protected val isMainFileContext: Boolean
        get() = TypeScriptLanguageServiceUtil.shouldUseMainFile(mySettings) && !StringUtil.isEmpty(mySettings.mainFilePath)

    private fun addToCompileQueue(fileNames: Collection<String>) {
        if (TypeScriptLanguageServiceUtil.shouldUseMainFile(mySettings)) {
            // In main-file mode every change compiles only the main file, so the given file names
            // are ignored, and nothing is queued if that file cannot be found.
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

    private fun queueCompileTask(path: VirtualFile) {
        // Files outside the compile scope, without an acceptable TypeScript type, or no longer
        // valid are skipped. No update is queued unless the server has started.
        if (scope.contains(path) && TypeScriptLanguageServiceUtil.ACCEPTABLE_TS_FILE.value(path) && path.isValid) {
            serverStateIfStarted?.addUpdate(queueCompileTaskUpdate(path, this, path.path))
        }
    }

    private fun setMacroParamsIfNeeded(args: TypeScriptCompileFileArgs, path: VirtualFile) {
        if (mySettings.useDeprecatedSettings() && mySettings.isHasOutDirectory) {
            val outDirectory = mySettings.outDirectory
            // Module roots are looked up only when the deprecated out directory holds a "$" macro,
            // because only then are the content and source roots needed for expansion.
            if (!StringUtil.isEmpty(outDirectory) && outDirectory != null && outDirectory.contains("$")) {
                val moduleInfo = JSHighlightingInfoBuilder.getModuleInfo(myProject, path)
                args.contentRootForMacro = moduleInfo.first?.let { LocalFilePath.asLocalFilePath(it) }
                args.sourceRootForMacro = moduleInfo.second?.let { LocalFilePath.asLocalFilePath(it) }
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

    private suspend fun appendGlobalErrors(
        process: TypeScriptLanguageServiceQueueImpl,
        config: TypeScriptConfig?,
        results: MutableCollection<JSAnnotationError>,
        file: VirtualFile
    ) {
        if (isMainFileContext) {
            val mainFile = getMainFile()

            // Without a resolvable main file, neither a reachability error nor config diagnostics
            // are reported.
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
            // In main-file mode the diagnostics of the config file are never appended.
            return
        } else {
            // A missing config is reported unless one of the settings in skipConfigNotFoundError
            // makes it expected; either way there is nothing more to add without a config.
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
        // Diagnostics cached for the config path are turned into annotations. A missing cache
        // entry or a body without "diagnostics" adds nothing.
        val configErrors = serverState.getConfigDiagnostics(configPath) ?: return
        val body = configErrors.element.get("body").asJsonObject
        val diags = body.get("diagnostics") ?: return
        val diagnostics = gson.fromJson(diags, Array<TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnostics>::class.java)
        // The path is converted to the system-dependent form so the results match the config file
        // as the IDE names it.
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

    protected fun skipConfigNotFoundError(file: VirtualFile): Boolean {
        // A missing config is not an error when default service options are set, deprecated
        // settings or main-file mode are in use, or the file is not an acceptable TypeScript file.
        return !StringUtil.isEmpty(mySettings.defaultServiceOptions)
                || mySettings.useDeprecatedSettings()
                || mySettings.useMainFile()
                || !TypeScriptLanguageServiceUtil.ACCEPTABLE_TS_FILE.value(file)
    }

    private fun updateErrorsForCurrentSelectedEditor(file: VirtualFile, results: List<JSAnnotationError>) {
        defaultReporter.logCurrentErrors(file, results)
    }

    private fun showInterpreterError(prevValue: ThreeState) {
        // The error is shown only when the start state has changed, so repeated checks with the
        // same outcome do not log it again.
        if (prevValue != canStartProcessState && myProject.isOpen) {
            // Deferred until the project is initialized and then run on the EDT; it is dropped if
            // the project is disposed first.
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
                    // The highlighting pass is restarted so that annotations reflect the new
                    // service state.
                    DaemonCodeAnalyzer.getInstance(myProject).restart()
                }, myProject.disposed)
            })
        }
    }

    override fun checkServiceQueueAliveUnderLock(serviceQueue: JSLanguageServiceExecutor): Boolean {
        if (!super.checkServiceQueueAliveUnderLock(serviceQueue)) {
            return false
        }
        // Beyond the base check, the queue is reported alive only while its server state is still
        // valid.
        return (serviceQueue as TypeScriptLanguageServiceQueueImpl).serverState.isServiceValid
    }

    override fun getCompletionMergeStrategy(
        parameters: CompletionParameters,
        file: PsiFile,
        context: PsiElement
    ): TypeScriptService.CompletionMergeStrategy {
        if (checkCanUseService()) {
            return TypeScriptLanguageServiceUtil.getCompletionMergeStrategy(parameters, file, context)
        } else {
            // When the service cannot be used, the merge strategy NON is returned instead of
            // consulting the service.
            return TypeScriptService.CompletionMergeStrategy.NON
        }
    }
}
