package com.intellij.lang.typescript.compiler.languageService

import com.intellij.lang.javascript.integration.JSAnnotationError
import com.intellij.lang.javascript.service.JSFileHighlightingInfo
import com.intellij.lang.javascript.service.JSLanguageServiceCommandProcessor
import com.intellij.lang.javascript.service.JSLanguageServiceResultContainer
import com.intellij.lang.javascript.service.normalizedNameAndPath
import com.intellij.lang.javascript.service.withScopedServiceTraceSpan
import com.intellij.lang.typescript.compiler.TypeScriptCompilerConfigUtil
import com.intellij.lang.typescript.compiler.TypeScriptCompilerService
import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import kotlinx.coroutines.coroutineScope

open class TypeScriptServerServiceImpl(project: Project,
                                       @JvmField protected val mySettings: TypeScriptCompilerSettings) : TypeScriptCompilerService(project) {

  private fun createCompileResultProcessor() = JSLanguageServiceCommandProcessor<JSLanguageServiceResultContainer> { _, answer ->
    val element = answer.element
    val body = element.get("body")
    if (body != null && body.isJsonObject) {
      val bodyObject = body.asJsonObject
      // A missing "generatedFiles" gives an empty list, so no refresh is done; the same holds for
      // "processedFiles".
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

  protected open suspend fun beforeGetErrors(file: VirtualFile) {}

  protected open fun isGeterrSupported(psiFile: PsiFile): Boolean = true

  private suspend fun updateFilesAndGetAnnotations(psiFile: PsiFile,
                                                   file: VirtualFile,
                                                   path: String,
                                                   info: JSFileHighlightingInfo,
                                                   config: TypeScriptConfig?): List<JSAnnotationError>? {
    val process = process ?: return null
    val showProjectErrors = isShowProjectErrors()
    // Runs before beforeGetErrors so the update context is registered before the server is asked
    // for errors.
    updateCancellable(info.updateContext)
    withScopedServiceTraceSpan("beforeGetErrors") {
      beforeGetErrors(file)
    }

    // The per-file command path is used when the file or the registry flag rules out geterr; an
    // empty command list returns null rather than an empty error list.
    val useGeterr = isGeterrSupported(psiFile) && Registry.`is`("typescript.service.geterr.enabled")
    if (!useGeterr) {
      val commands = createGetErrCommand(psiFile, path)
      if (commands.isEmpty()) return null
      return coroutineScope {
        getErrorsFromCommands(commands, process, path)
      }
    }

    // In project mode the geterr request is sent without delay; the timeout is the delay plus the
    // registry timeout, e.g. a 200 ms delay and a 1000 ms setting give 1200 ms.
    val delay = if (showProjectErrors) 0 else getGeterrDelay(psiFile, file)
    val timeout = delay + Registry.intValue("typescript.service.geterr.timeoutMs")
    if (!showProjectErrors) return geterrForFile(psiFile, delay, timeout)
    // Project errors are keyed by the tsconfig file when there is one, otherwise by the file path,
    // so every file under one config shares a single owner.
    val owner = config?.configFile?.let { normalizedNameAndPath(it) } ?: path
    // The owner is set with a null error list before the request; postProcessErrors later sets the
    // same owner with the collected project errors.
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
    val process = process ?: return emptyList()
    // A set is used so global errors already among the annotations are not added twice.
    val annotationWithGlobalErrors = annotations.toMutableSet()
    withScopedServiceTraceSpan("appendGlobalErrors") {
      appendGlobalErrors(process, config, annotationWithGlobalErrors, file)
    }
    val postProcessed = withScopedServiceTraceSpan("postProcessErrors") {
      postprocessErrors(psiFile, annotationWithGlobalErrors.toList())
    }
    // Pushes errors to the selected editor only when the process state check passes and
    // project-wide errors are off; in project mode the errors go to the project owner instead.
    if (Companion.checkState(process) && !isShowProjectErrors()) {
      updateErrorsForCurrentSelectedEditor(file, postProcessed)
    }
    if (!isShowProjectErrors()) {
      // Clearing the owner with an empty list drops project errors left from an earlier
      // project-mode pass once the setting is off or the tool window is hidden.
      process.serverState.forceProjectOwner(null, emptyList())
      return postProcessed
    }
    val projectErrors = ArrayList<JSAnnotationError>()
    withScopedServiceTraceSpan("appendGlobalErrors") {
      appendProjectErrors(process, config, projectErrors, file)
    }
    val owner = config?.configFile?.let { normalizedNameAndPath(it) } ?: path
    process.serverState.forceProjectOwner(owner, projectErrors)
    return postProcessed
  }

  /**
   * Project errors need the setting on and either test mode, a shown tool window, or the tool
   * window enabled.
   */
  protected fun isShowProjectErrors() =
    mySettings.isShowAllProjectErrors && (ApplicationManager.getApplication().isUnitTestMode ||
                                          myProject.getUserData(TypeScriptServiceProjectErrors.TOOL_WINDOW_IS_SHOWN) == true ||
                                          TypeScriptCompilerSettings.isTypeScriptToolWindowEnable())

  protected open suspend fun postprocessErrors(file: PsiFile, errors: List<JSAnnotationError>): List<JSAnnotationError> {
    return errors
  }
}
