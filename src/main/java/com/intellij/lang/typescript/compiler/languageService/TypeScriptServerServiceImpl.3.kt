package com.intellij.lang.typescript.compiler.languageService

import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.lang.javascript.service.JSHighlightingInfoBuilder
import com.intellij.lang.javascript.service.JSLanguageServiceQueue
import com.intellij.lang.javascript.service.JSLanguageServiceUtil
import com.intellij.lang.javascript.service.JS_LANG_SERVICE_TRACER
import com.intellij.lang.javascript.service.withServiceTraceSpan
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceAnswer
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceProtocol
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceSimpleCommand
import com.intellij.lang.javascript.service.ui.JSLanguageServiceToolWindowManager
import com.intellij.lang.typescript.compiler.TypeScriptCompilerService
import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings
import com.intellij.lang.typescript.compiler.TypeScriptToolWindowProvider
import com.intellij.lang.typescript.compiler.languageService.protocol.TypeScriptLanguageServiceCache
import com.intellij.lang.typescript.compiler.languageService.protocol.TypeScriptServiceStandardOutputProtocol
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.SetCompilerOptionsForInferredProjectsArgs
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.SetCompilerOptionsForInferredProjectsRequest
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptOpenEditorCommand
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptOpenExternalProjectRequest
import com.intellij.lang.typescript.library.TypeScriptServiceDirectoryWatcher
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Ref
import com.intellij.openapi.util.ThrowableComputable
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.util.ThrowableRunnable
import com.intellij.util.applyIf
import com.intellij.util.concurrency.annotations.RequiresReadLock
import com.intellij.util.execution.ParametersListUtil
import io.opentelemetry.api.trace.Span
import io.opentelemetry.context.Context
import java.util.concurrent.ConcurrentHashMap
import java.util.function.Consumer
import kotlin.jvm.JvmField
import org.jetbrains.annotations.TestOnly

open class TypeScriptServerServiceImpl(project: Project) : TypeScriptCompilerService(project) {
  @JvmField
  protected val mySettings: TypeScriptCompilerSettings = TypeScriptCompilerSettings.getSettings(project)
  private val myMessageBus: TypeScriptMessageBus = project.getService(TypeScriptMessageBus::class.java)
  // open spans of TS projects being loaded, keyed by project name
  private val projectLoadingSpans = ConcurrentHashMap<String, Span>()

  override fun createLSCache(): TypeScriptLanguageServiceCache = TypeScriptLanguageServiceCache(myProject)

  private val servicePath: String
    get() = TypeScriptServiceDirectoryWatcher.getService(myProject).calcServiceDirectoryAndRefresh()

  private fun createReadyConsumer(serviceRef: Ref<TypeScriptLanguageServiceQueueImpl>): Consumer<JsonObject> {
    return Consumer<JsonObject> { el: JsonObject ->
      try {
        val message = el.getAsJsonObject("message")
        if (message == null) {
          JSLanguageServiceQueue.LOGGER.error("No ready message")
          return@Consumer
        }

        val queue = serviceRef.get()
        val version = message.getAsJsonPrimitive("version")
        // The version primitive is read without a null check; when it is missing the exception is
        // caught and logged below, and the server state is left unchanged.
        val versionAsString = TypeScriptLanguageServiceUtil.getNormalizedVersionString(version.getAsString())

        // The ready message may arrive after the queue was replaced or invalidated, so state is
        // only updated for a live queue.
        if (queue != null && queue.isValid) {
          val state = queue.getServerState()
          state.setProcessName(getProcessName())
          state.setServerVersion(versionAsString)
          // Service info is recorded only when the version string could be normalized; the raw
          // server version and process name are stored either way.
          if (versionAsString != null) {
            val servicePath = ReadAction.compute<String, RuntimeException>(ThrowableComputable { this.servicePath })
            state.setLanguageServiceInfo(LanguageServiceInfo(servicePath, versionAsString, this.locale))
          }
          myMessageBus.changed()
        }
      } catch (e: Exception) {
        JSLanguageServiceQueue.LOGGER.error(e.message, e)
      }
    }
  }

  private val locale: String?
    get() {
      val paramsStr = mySettings.getDefaultServiceOptions()
      // A missing or blank options string means no locale is passed, without parsing.
      if (paramsStr == null || paramsStr.isBlank()) return null

      val params = ParametersListUtil.parse(paramsStr)
      val indexOfLocale = params.indexOf("--locale")
      // The flag counts only when a value follows it: for "--locale de" the index is 0 and size 2,
      // so "de" is returned, while a trailing "--locale" with nothing after it yields null.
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

  protected fun createEventConsumer(): Consumer<JSLanguageServiceAnswer> {
    return Consumer<JSLanguageServiceAnswer> { el: JSLanguageServiceAnswer ->
      val serverState = getServerStateIfStarted()
      // Events that arrive before the process exists, or after it has gone, are dropped.
      if (serverState == null) return@Consumer
      serverState.processEvent(el)
    }
  }

  override fun createToolWindow(project: Project): JSLanguageServiceToolWindowManager? {
    // Unit tests run without a tool window.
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

  private val isEnabled: Boolean
    get() = !myProject.isDefault() && !myProject.isDisposed() && mySettings.useService()

  @RequiresReadLock
  override fun getInitializedCallback(): Consumer<JSLanguageServiceQueue> {
    // The open commands are collected now, under the read lock this method requires, and the
    // callback only sends them later once the queue is initialized.
    val commands = getInitialOpenCommands()
    return Consumer<JSLanguageServiceQueue> { service: JSLanguageServiceQueue ->
      ReadAction.run<RuntimeException>(ThrowableRunnable {
        // The steps run in this order under one "initialize" span: configuration and code-fix
        // state first, then inferred-project options and the default-option project, and only then
        // the files that were already open.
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
    // A project name is needed to pair the finish with its start; an answer without one is
    // ignored, and a finish with no matching start removes nothing.
    getProjectName(answer)?.let {
      projectLoadingSpans.remove(it)?.end()
    }
  }

  private fun trackProjectLoadingStart(answer: JSLanguageServiceAnswer) {
    getProjectName(answer)?.let {
      // A second start for the same project name replaces the stored span, and the earlier span is
      // never ended here.
      projectLoadingSpans[it] = JS_LANG_SERVICE_TRACER.spanBuilder("TypeScript compiler process: TS project loading")
        .applyIf(myLifecycleSpan != null) {
          setParent(Context.current().with(myLifecycleSpan!!))
        }
        .setAttribute("tsConfig", it)
        .startSpan()
    }
  }

  private fun getProjectName(answer: JSLanguageServiceAnswer): String? {
    val body = answer.element.get("body")
    val jsonBody = (body as? JsonObject) ?: return null

    val projectName = jsonBody.get("projectName")
    val primitive = (projectName as? JsonPrimitive) ?: return null

    // A projectName that is a number or boolean counts as absent, not as a converted string.
    return if (primitive.isString) {
      primitive.getAsString()
    }
    else null
  }

  private fun sendDefaultOptionProject(queue: JSLanguageServiceQueue) {
    val defaultOptionsConfig = TypeScriptLanguageServiceUtil.getDefaultOptionsConfig(this.myProject)
    if (defaultOptionsConfig == null) return

    val name = JSLanguageServiceUtil.normalizeNameAndPath(defaultOptionsConfig)
    if (name == null) return

    queue.executeNoBlocking(TypeScriptOpenExternalProjectRequest(name),
                            Consumer { answer: JSLanguageServiceAnswer ->
                              sendDefaultOptionProjectResult(
                                answer)
                            })
  }

  private fun sendSetCompilerOptionsForInferredProjects(queue: JSLanguageServiceQueue?, restartCodeAnalyzer: Boolean) {
    if (queue == null) return

    val state = getServerState(queue)
    if (state == null) return

    val config = state.getDefaultConfig()
    val parsedOptions = TypeScriptLanguageServiceUtil.getDefaultOptions(myProject)

    // Nothing is sent when there is neither a default config nor any configured options.
    if (config == null && parsedOptions.isEmpty()) return

    val args = SetCompilerOptionsForInferredProjectsArgs()
    val service: TypeScriptConfigService = TypeScriptConfigService.Provider.get(myProject)
    val tsConfig: TypeScriptConfig? = service.parseConfigFile(config)

    // Options from the default tsconfig form the base map, and the explicitly configured default
    // options are merged over them afterwards, so on a duplicate key the configured value wins.
    val options = HashMap(if (tsConfig != null) expandUrls(tsConfig) else emptyMap())

    val request = SetCompilerOptionsForInferredProjectsRequest(args)

    // The request holds the same args object, so setting the map here and filling it below still
    // changes what the request carries.
    args.options = options

    options.putAll(parsedOptions)

    queue.executeNoBlocking(request, Consumer { answer: JSLanguageServiceAnswer ->
      this.sendSetCompilerOptionsResult(restartCodeAnalyzer,
                                        answer)
    })
  }

  protected open fun getInitialOpenCommands(): Map<JSLanguageServiceSimpleCommand, Consumer<JSLanguageServiceObject>> {
    val toProcess: MutableList<VirtualFile> = ArrayList<VirtualFile>()

    // The main file, when one applies, is placed first so that its open command is created before
    // those of the other open files.
    val mainFile: VirtualFile? = if (this.isMainFileContext()) this.getMainFile() else null
    if (mainFile != null) {
      toProcess.add(mainFile)
    }

    toProcess.addAll(
      JSHighlightingInfoBuilder.getFilteredOpenedFiles(myProject) { file: VirtualFile -> this.isOpenFileFiltered(file) }
        .keys
    )

    if (toProcess.isEmpty()) return emptyMap()

    val commandsToConsumers: MutableMap<JSLanguageServiceSimpleCommand, Consumer<JSLanguageServiceObject>> = HashMap()

    for (vFile in toProcess) {
      val command = this.createOpenEditorCommand(vFile)
      // Files without a document produce no command and are skipped.
      if (command != null) {
        // When the server answers an open command, highlighting for that file is restarted so the
        // results can use the server's data; the file or project may have gone away by then, which
        // is why both are checked.
        val consumer = Consumer<JSLanguageServiceObject> {
          ReadAction.run<RuntimeException>(ThrowableRunnable {
            if (vFile.isValid() && !myProject.isDisposed()) {
              val file = PsiManager.getInstance(myProject).findFile(vFile)
              if (file != null) DaemonCodeAnalyzer.getInstance(myProject).restart(file)
            }
          })
        }

        // Commands serve as map keys, so the map keeps one consumer for each distinct command.
        commandsToConsumers.put(command, consumer)
      }
    }
    return commandsToConsumers
  }

  override fun getProcessIfCreated(): TypeScriptLanguageServiceQueueImpl? {
    val processIfCreated = super.getProcessIfCreated()
    // Only a TypeScript queue is returned; a queue of any other type is treated as not created.
    if (processIfCreated is TypeScriptLanguageServiceQueueImpl) {
      return processIfCreated
    }
    return null
  }

  fun getServerStateIfStarted(): TypeScriptServerState? {
    return getServerState(this.getProcessIfCreated())
  }

  override fun flushCommandQueue() {
    val serverStateIfStarted = getServerStateIfStarted()

    serverStateIfStarted?.flushQueue()
  }

  @TestOnly
  fun flushQueues() {
    this.flushCommandQueue()
  }

  @RequiresReadLock
  protected fun createOpenEditorCommand(file: VirtualFile): TypeScriptOpenEditorCommand? {
    val instance = FileDocumentManager.getInstance()
    val document = instance.getDocument(file)
    if (document == null) return null

    return createOpenCommand(file, instance, document)
  }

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
      // An empty document reports zero lines; the offset then falls back to 0 instead of asking
      // for line -1.
      lastLineStartOffset = if (lineCount == 0) 0 else document.getLineStartOffset(lineCount - 1)
      contentLength = document.getTextLength().toLong()
    }
    else {
      // When preprocessing produced text, line count, last-line offset and length are measured on
      // that text rather than the document, so the three values always describe the content
      // actually sent.
      lineCount = getLineCountForText(contentToSend)
      lastLineStartOffset = getLastLineStartOffsetFromText(contentToSend, lineCount)
      contentLength = contentToSend.length.toLong()
    }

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

  protected fun getPreprocessedDocumentText(file: VirtualFile, instance: FileDocumentManager, document: Document): CharSequence? {
    val sequence = getDocumentText(instance, document)
    if (sequence == null) return null

    return JSLanguageServiceUtil.convertLineSeparatorsToFileOriginal(myProject, sequence, file)
  }
}
