package com.intellij.lang.typescript.compiler.languageService

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.lang.ecmascript6.psi.ES6FromClause
import com.intellij.lang.javascript.DialectDetector
import com.intellij.lang.javascript.config.graph.JSConfigGraphCache
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil
import com.intellij.lang.javascript.psi.JSProperty
import com.intellij.lang.javascript.psi.resolve.JSResolveResult
import com.intellij.lang.javascript.service.JSHighlightingInfoBuilder
import com.intellij.lang.javascript.service.JSLanguageServiceQueue
import com.intellij.lang.javascript.service.JSLanguageServiceResultContainer
import com.intellij.lang.javascript.service.JSLanguageServiceUpdateContext
import com.intellij.lang.javascript.service.normalizedNameAndPath
import com.intellij.lang.javascript.service.withServiceTraceSpan
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceAnswer
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject
import com.intellij.lang.javascript.service.protocol.LocalFilePath.Companion.asLocalFilePath
import com.intellij.lang.typescript.compiler.TypeScriptCompilerService
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.GetCodeFixesRequest
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptCommandWithArguments
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptCompileCommand
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptCompileFileArgs
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptFileWithConfigArgs
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptReloadFileCommand
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptStatusResponse
import com.intellij.lang.typescript.compiler.ui.TypeScriptConfigurable
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lang.lsWidget.LanguageServiceWidgetItem
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiPolyVariantReference
import com.intellij.psi.impl.source.tree.LeafElement
import com.intellij.psi.xml.XmlAttribute
import com.intellij.util.concurrency.annotations.RequiresReadLock

import icons.JavaScriptCoreIcons
import icons.JavaScriptLanguageIcons

import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.function.Predicate

import kotlin.jvm.JvmStatic

open class TypeScriptServerServiceImpl(project: Project) :
  TypeScriptCompilerService(project) {

  override fun createWidgetItem(currentFile: VirtualFile?): LanguageServiceWidgetItem? =
    TypeScriptServiceWidgetItem(this, currentFile, JavaScriptCoreIcons.FileTypes.TypeScriptFile,
                                JavaScriptLanguageIcons.Typescript.TypeScriptStatusBar, TypeScriptConfigurable::class.java)

  companion object {
    private fun setUpdateForVfsChangedFiles(process: TypeScriptLanguageServiceQueueImpl) {
      val serverState = process.serverState
      for (el in serverState.changedContentFiles) {
        process.executeNoBlocking(TypeScriptReloadFileCommand(el))
      }
    }

    @JvmStatic
    fun <R> sequenceFuture(futures: List<CompletableFuture<R>>): CompletableFuture<List<R>> {
      // allOf completes only after every future finishes, so the later join calls never block; if
      // any future fails, the combined future fails too and no list is produced.
      val anyFuture = CompletableFuture.allOf(*futures.toTypedArray())
      return anyFuture.thenApply {
        // Results keep the order of the input futures, not the order in which they completed. An
        // empty input list yields a future that completes at once with an empty list.
        futures.map { it.join() }.toList()
      }
    }

    private fun isTSCompilerError(error: TypeScriptLanguageServiceAnnotationResult): Boolean {
      // Only results whose source is exactly "tslint" count as non-compiler errors; a result with
      // a null source counts as a compiler error.
      return !StringUtil.equals(error.source, "tslint")
    }

    private fun sendOpenFakeFile(service: JSLanguageServiceQueue) {
      val file = File(TypeScriptUtil.getTypeScriptCompilerFolderFile(), "typescript/init.ts")
      val open = TypeScriptCommandWithArguments("open", false, TypeScriptFileWithConfigArgs(file.absolutePath))
      val close = TypeScriptCommandWithArguments("close", false, TypeScriptFileWithConfigArgs(file.absolutePath))
      // The open is queued before the close on the same queue, so the server sees the file opened
      // and then closed again.
      service.executeNoBlocking(open)
      service.executeNoBlocking(close)
    }

    private fun sendUpdateCodeFixesState(service: JSLanguageServiceQueue) {
      val fixes = GetCodeFixesRequest()
      if (service is TypeScriptLanguageServiceQueueImpl) {
        // The state is captured before the request is sent, so the answer updates the state object
        // that existed when the request was queued.
        val state = service.serverState
        service.executeNoBlocking(fixes) {
          onCodeFixesStateAnswer(state, it)
        }
      }
    }
  }

  /**
   * Returns true only when the platform resolve gives no usable answer, so navigation falls back
   * to the language service just for unresolved or ambiguous places.
   */
  override fun canUseServiceForNavigation(place: PsiElement): Boolean {
    if (!super.canUseServiceForNavigation(place)) {
      return false
    }
    // A leaf token does not carry the reference, so the check moves up to its parent.
    val finalPlace = if (place is LeafElement) place.getParent() else place
    if (finalPlace is PsiPolyVariantReference) {
      val results = finalPlace.multiResolve(false)
      // An empty result or a too-many-candidates result means local resolve could not pick a
      // target.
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
      val element: JSProperty = finalPlace
      val references = element.references
      if (references.isNotEmpty()) {
        // A property counts when one of its own references resolves back to the property itself. A
        // property with no references always counts.
        return references.any { it?.resolve() === finalPlace }
      } else {
        return true
      }
    }
    return false
  }

  @RequiresReadLock
  override fun createUpdateContext(contextFile: VirtualFile?): JSLanguageServiceUpdateContext {
    return withServiceTraceSpan("createUpdateContext") {
      // By default only files that pass isAcceptable are sent to the service.
      var globalCondition: Predicate<VirtualFile> = Predicate<VirtualFile>{ isAcceptable(it) }

      if (contextFile != null) {
        val config = TypeScriptConfigUtil.getConfigForFile(myProject, contextFile)
        // With resolveJsonModule on, JSON files in the config's graph are also accepted, because
        // TypeScript can import them as modules.
        if (config != null && config.resolveJsonModule()) {
          val graph = JSConfigGraphCache.getService(myProject).getGraph(config)
          globalCondition = Predicate<VirtualFile> {
            val name = it.getName()
            // The && binds tighter than ||, so a file passes if it is a JSON file in the graph, or
            // if it is otherwise acceptable.
            return@Predicate name.endsWith(".json") && graph.containsFile(it) || isAcceptable(it)
          }
        }
      }

      return@withServiceTraceSpan JSHighlightingInfoBuilder.createUpdateContext(myProject, globalCondition, contextFile)
    }
  }

  private val JSLanguageServiceResultContainer?.orEmptyCompileResult: JSLanguageServiceResultContainer
    get() = this ?: JSLanguageServiceResultContainer(emptyList(), emptyList(), emptyList())

  private fun compileProjectOnStatus(config: VirtualFile, process: TypeScriptLanguageServiceQueueImpl,
                                     response: TypeScriptStatusResponse?): CompletionStage<*>? {
    // A missing status response means nothing is compiled, and the caller gets null rather than a
    // future.
    if (response == null) return null
    // When the server reports compileOverride, the whole project is compiled in one forced
    // request; otherwise each file in the config graph is compiled separately.
    if (response.body?.compileOverride == true) {
      val args: TypeScriptCompileFileArgs = TypeScriptCompileFileArgs().also {
        it.richResponse = true
        it.forced = true
        it.projectFileName = config.normalizedNameAndPath()?.asLocalFilePath()
      }

      return process.execute(TypeScriptCompileCommand(args), createCompileResultProcessor())
    }
    else {
      // Parsing the config and reading the graph need a read lock. A config that cannot be parsed
      // yields no files, so the composed result is empty.
      val files = ReadAction.compute<Set<VirtualFile>, RuntimeException> {
        val tsConfig = TypeScriptConfigService.Provider.parseConfigFile(myProject, config) ?: return@compute emptySet<VirtualFile>()
        val graph = JSConfigGraphCache.getService(myProject).getGraph(tsConfig)
        graph.nodes
      }
      // Files for which compileFile returns null are skipped and add nothing to the composed
      // result.
      val futures = files.mapNotNull {
        compileFile(it, true)
      }
      return sequenceFuture(futures).thenApply {
        JSLanguageServiceResultContainer.compose(it)
      }
    }
  }

  private fun addFileOnEditorOpen(file: VirtualFile, it: JSLanguageServiceObject) {
    addToCompileQueueWithUpdate(listOf(file))
  }

  private fun isAcceptableInitialOpen(it: VirtualFile) = this.isAcceptable(it)

  private fun restartCodeAnalyzer(it: JSLanguageServiceAnswer) {
    DaemonCodeAnalyzer.getInstance(myProject).restart()
  }

  private fun restartCodeAnalyzerIfNeeded(restartCodeAnalyzer: Boolean, it: JSLanguageServiceAnswer) {
    if (restartCodeAnalyzer) {
      DaemonCodeAnalyzer.getInstance(myProject).restart()
    }
  }

  private fun updateFromServiceObject(serviceObject: JSLanguageServiceObject) {
    // A disabled service ignores change notifications completely.
    if (!isEnabled) return
    val files = getFilesToUpdateFromServiceObject(serviceObject)
    // Files are queued again only when recompile-on-changes is on and at least one file is
    // affected.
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

  private fun findVirtualFileByPath(it: String): VirtualFile? {
    return LocalFileSystem.getInstance().findFileByPath(it)
  }

  //////////////////////////////////////////////////////////
  //  Acceptable detection stuff
  /////////////////////////////////////////////////////////
  private fun isAcceptableFile(project: Project, service: TypeScriptConfigService,
                               virtualFile: VirtualFile): Boolean {
    // The cheap validity check and the direct TypeScript check run first; only other files need a
    // read action.
    if (!TypeScriptLanguageServiceUtil.IS_VALID_FILE_FOR_SERVICE.value(virtualFile)) {
      return false
    }
    if (TypeScriptLanguageServiceUtil.ACCEPTABLE_TS_FILE.value(virtualFile)) {
      return true
    }
    return ReadAction.compute<Boolean, RuntimeException> {
      // While indexes are being built, non-TypeScript files are reported as not acceptable instead
      // of being checked.
      if (DumbService.isDumb(project)) {
        return@compute false
      }
      return@compute isAcceptableNonTsFile(project, service, virtualFile)
    }
  }
}

private fun onCodeFixesStateAnswer(state: TypeScriptServerState, answer: JSLanguageServiceAnswer?) {
  // Any non-null answer marks code fixes as supported; a null answer marks them as unsupported.
  state.setCodeFixesSupported(answer != null)
}
