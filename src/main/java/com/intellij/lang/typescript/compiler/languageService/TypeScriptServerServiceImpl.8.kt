package com.intellij.lang.typescript.compiler.languageService

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.intellij.lang.javascript.DialectDetector
import com.intellij.lang.javascript.integration.JSAnnotationError
import com.intellij.lang.javascript.service.JSLanguageServiceQueue
import com.intellij.lang.javascript.service.normalizedNameAndPath
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceAnswer
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceCommand
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceSimpleCommand
import com.intellij.lang.javascript.service.protocol.LocalFilePath
import com.intellij.lang.typescript.compiler.TypeScriptCompilerService
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptCommandSetRequest
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptFileObject
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.EmitResult
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptDiagnosticsResponse
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.util.containers.ContainerUtil
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.annotations.Contract
import org.jetbrains.annotations.TestOnly
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.function.Consumer
import kotlin.math.min

class TypeScriptServerServiceImpl(
  project: Project,
  coroutineScope: CoroutineScope
) : TypeScriptCompilerService(project, coroutineScope) {
  companion object {

    private fun sendInitialOpenState(
      service: JSLanguageServiceQueue,
      initialCommands: Map<JSLanguageServiceSimpleCommand, Consumer<JSLanguageServiceObject>>
    ) {
      JSLanguageServiceQueue.Holder.LOGGER.trace("Send initial state for ${service.hashCode()}")
      for ((command, consumer) in initialCommands) {
        // Commands are sent without blocking, and each answer goes to the consumer paired with its
        // command.
        service.executeNoBlocking(command, null) { consumer.accept(it) }
      }
    }

    @Contract("null->null")
    private fun getServerState(process: JSLanguageServiceQueue?): TypeScriptServerState? {
      // State is returned only for a queue of the TypeScript implementation that is still valid.
      // Every other case gives null.
      return if (process is TypeScriptLanguageServiceQueueImpl && checkState(process)) {
        process.serverState
      }
      else {
        null
      }
    }

    /**
     * Rewrites compiler options whose values are file locations as local file paths. "composite"
     * and "lib" are dropped, and entries with a null key or null value are skipped.
     */
    private fun expandUrls(tsConfig: TypeScriptConfig): Map<String, Any> {
      val rawCompilerOptions = tsConfig.rawCompilerOptions
      // An empty option map is returned as is, without building a copy.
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

    private fun addUrl(key: String, url: VirtualFile?, result: MutableMap<String, Any>) {
      // Nothing is added when the file is null or has no normalized path, so the key is left out
      // instead of mapped to null.
      val path = url?.let { normalizedNameAndPath(it)?.let { path -> LocalFilePath.asLocalFilePath(path) } }
      path?.let { result[key] = it }
    }

    private fun addUrls(key: String, urls: Collection<VirtualFile>, result: MutableMap<String, Any>) {
      if (urls.isEmpty()) return
      val paths = urls.mapNotNull { url ->
        normalizedNameAndPath(url)?.let { path -> LocalFilePath.asLocalFilePath(path) }
      }
      // The key is set only if at least one file gave a path, so an empty list is never stored.
      if (paths.isNotEmpty()) {
        result[key] = paths
      }
    }

    @JvmStatic
    fun getLastLineStartOffsetFromText(contentToSent: CharSequence, lineCount: Int): Int {
      // Zero lines is treated as empty content, so the last line starts at offset 0.
      return if (lineCount == 0) {
        0
      }
      else if (StringUtil.endsWithChar(contentToSent, '\n')) {
        contentToSent.length
      }
      else {
        // Text without a trailing newline: the last line starts just after the final '\n'. When
        // there is none, lastIndexOf gives -1 and the result is 0. For "a\nbc" this gives 2.
        StringUtil.lastIndexOf(contentToSent, '\n', 0, contentToSent.length) + 1
      }
    }

    @JvmStatic
    fun getLineCountForText(contentToSent: CharSequence): Int {
      // Line count is newline count plus one, so "" counts as 1 line and "a\nb\n" as 3, the last
      // one empty.
      return StringUtil.countNewLines(contentToSent) + 1
    }

    private fun getDocumentText(instance: FileDocumentManager, document: Document): CharSequence? {
      // Text is read only for unsaved documents. Saved ones return null.
      return if (instance.isDocumentUnsaved(document)) {
        document.immutableCharSequence
      }
      else {
        null
      }
    }

    private fun getGeterrDelay(psiFile: PsiFile, file: VirtualFile): Int {
      val base = Registry.intValue("typescript.service.geterr.delayMs")
      // Without a loaded document there is no line count, so only the base delay applies.
      val document = FileDocumentManager.getInstance().getDocument(file) ?: return base
      val additionalDelayPer1000Lines = if (DialectDetector.isJSX(psiFile)) {
        Registry.intValue("typescript.service.geterr.additionalDelayPer1000LinesMs.jsx")
      }
      else {
        Registry.intValue("typescript.service.geterr.additionalDelayPer1000LinesMs")
      }
      // The delay grows with document size and is capped at the max registry value. With base 200,
      // 5000 lines and 40 ms per 1000 lines: 200 + 5000*40/1000 = 400, then min(max, 400).
      // Multiplying before dividing keeps files under 1000 lines from rounding their extra delay
      // to zero.
      return min(Registry.intValue("typescript.service.geterr.maxDelayMs"),
                 base + document.lineCount * additionalDelayPer1000Lines / 1000)
    }

    private fun getFilesToUpdateFromServiceObject(obj: JSLanguageServiceObject): List<VirtualFile> {
      return when (obj) {
        is TypeScriptFileObject -> {
          // A file whose path is not found in the local file system is dropped rather than
          // reported as null.
          val file = obj.file?.let { LocalFileSystem.getInstance().findFileByPath(it.path) }
          listOfNotNull(file)
        }
        is TypeScriptCommandSetRequest -> {
          // Request sets are walked recursively, so files from nested requests at any depth are
          // collected.
          obj.nestedRequests.entries.flatMap { (obj) -> getFilesToUpdateFromServiceObject(obj) }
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
      // A body that is not a JSON object yields no errors rather than a parse failure.
      if (!bodyProperty.isJsonObject) {
        return emptyList()
      }
      else {
        val response = gson.fromJson(bodyProperty, TypeScriptDiagnosticsResponse::class.java)
        // Diagnostics from all files are flattened into one list, and duplicates are removed with
        // distinct().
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
      return diagnostics?.map {
        TypeScriptLanguageServiceAnnotationResult.buildAnnotation(project, fileName, it, languageServiceInfo)
      } ?: emptyList()
    }

    private fun queueProjectErrorsTask(
      process: TypeScriptLanguageServiceQueueImpl, command: JSLanguageServiceCommand,
    ) {
      // Commands are not queued to a process that is null or no longer valid.
      if (!checkState(process)) {
        return
      }
      process.executeNoBlocking(command)
    }

    protected fun checkState(process: JSLanguageServiceQueue?): Boolean {
      return if (process == null) false else process.isValid
    }

    private var ourPreventInitializationInTest = false

    @TestOnly
    fun preventInitializationInTest(disposable: Disposable) {
      ourPreventInitializationInTest = true
      // The flag resets when the disposable is disposed, so it does not leak into later tests.
      Disposer.register(disposable) { ourPreventInitializationInTest = false }
    }

    private fun sequenceFutureLambda(futures: List<CompletableFuture<out Any>>, it: Void?): List<Any> {
      // Calls get() on each future in order and blocks until it completes. Interrupts and failures
      // are rethrown unchecked, and null results are dropped.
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

    private fun toErrorCode(element: JsonElement): String {
      // Non-primitive codes become "", so they still count as one entry in the set.
      return if (element.isJsonPrimitive) element.asString else ""
    }

    private fun updateCodeFixesStateHandler(state: TypeScriptServerState, answer: JSLanguageServiceAnswer) {
      val body = answer.element.get("body")
      if (body == null || !body.isJsonArray) {
        return
      }
      val array = body.asJsonArray
      // Replaces the whole set of known error codes. A missing or non-array body leaves the
      // previous set in place.
      state.errorCodes = array.asSequence()
        .map { obj -> TypeScriptServerServiceImpl.toErrorCode(obj) }
        .toSet()
    }
  }

  private class ReceivedDiagnosticInfo(
    val kind: DiagnosticEventKind,
    val errors: List<JSAnnotationError>,
  )

  /**
   * Equality and hash depend only on the class, so all instances count as equal, for example as
   * one key in a set or map.
   */
  private class TypeScriptCompileUpdater {

    override fun hashCode(): Int {
      return javaClass.hashCode()
    }

    override fun equals(other: Any?): Boolean {
      return other != null && javaClass == other.javaClass
    }
  }
}
