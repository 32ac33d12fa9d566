package com.intellij.lang.typescript.compiler

import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.lang.javascript.psi.JSFunctionType
import com.intellij.lang.javascript.service.JSLanguageService
import com.intellij.lang.javascript.service.JSLanguageServiceBase
import com.intellij.lang.javascript.service.JSLanguageServiceProvider
import com.intellij.lang.javascript.service.JSLanguageServiceQueue
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceProtocol
import com.intellij.lang.parameterInfo.CreateParameterInfoContext
import com.intellij.lang.typescript.compiler.languageService.protocol.TypeScriptLanguageServiceCache
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.InlayHintItem
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptQuickInfoResponse
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import java.util.concurrent.Future
import java.util.function.Consumer
import java.util.stream.Stream

/**
 * A TypeScript language service: the errors, types, completion, navigation and hints it gives for the files it takes.
 */
interface TypeScriptService : JSLanguageService {
  val typeEvaluationSupport: TypeScriptServiceEvaluationSupport

  fun getName(): String

  fun isTypeEvaluationEnabled(): Boolean

  /**
   * By default this is any file the service accepts. The element counts only in overrides.
   */
  fun supportsTypeEvaluation(virtualFile: VirtualFile, element: PsiElement): Boolean = isAcceptable(virtualFile)

  /** Whether references the IDE can't resolve are resolved by the service. */
  val isServiceFallbackResolveEnabled: Boolean
    get() = true

  /** Whether the IDE's own errors at the element are left out because the service reports them. */
  fun skipInternalErrors(element: PsiElement): Boolean = true

  fun getElementDefinitions(document: Document, sourceElement: PsiElement): Array<PsiElement>?

  fun getNavigationFor(document: Document, sourceElement: PsiElement): Array<PsiElement>?

  fun getCompletionItems(virtualFile: VirtualFile, document: Document, offset: Int,
                         parameters: CompletionParameters): Future<List<CompletionEntry?>?>?

  fun getDetailedCompletionItems(virtualFile: VirtualFile, completionEntries: List<CompletionEntry>, document: Document,
                                 positionInFileOffset: Int): Future<List<CompletionEntry?>?>?

  fun getCompletionMergeStrategy(parameters: CompletionParameters, file: PsiFile, context: PsiElement): CompletionMergeStrategy

  fun getSignatureHelp(file: PsiFile, context: CreateParameterInfoContext): Future<Stream<JSFunctionType>>?

  fun getQuickInfoAt(usageElement: PsiElement, originalFile: VirtualFile): Future<TypeScriptQuickInfoResponse?>?

  suspend fun getInlayHints(file: PsiFile, textRange: TextRange): Array<InlayHintItem>?

  /** The protocol that starts the service at [tsServicePath]; [readyConsumer] gets its ready message. */
  fun createProtocol(readyConsumer: Consumer<*>, tsServicePath: String): JSLanguageServiceProtocol?

  fun createLSCache(): TypeScriptLanguageServiceCache

  /** What is sent to a newly started service before anything else. */
  fun getInitializedCallback(): Consumer<JSLanguageServiceQueue>

  /** Whether the settings of the project turn the service off for files like [context]. */
  fun isDisabledByContext(context: VirtualFile): Boolean

  interface CompletionEntry {
    val name: String
  }

  /** How the service's completion joins the IDE's own. */
  enum class CompletionMergeStrategy {
    /** The IDE's completion alone. */
    NON,
    /** Both, the service's entries added to the IDE's. */
    MERGE,
    /** The service's completion alone. */
    SERVICE
  }

  /**
   * Pairs the file a service was found for with that service, so callers don't need to look the
   * file up again.
   */
  data class FileAndService(val file: VirtualFile, val service: TypeScriptService)

  companion object {
    /** The TypeScript service that takes the file, from the registered language service providers. */
    @JvmStatic
    fun getForFile(project: Project, file: VirtualFile): TypeScriptService? =
      JSLanguageServiceProvider.getProviders(project).firstNotNullOfOrNull { it.getService(file) as? TypeScriptService }

    @JvmStatic
    @JvmOverloads
    fun getForElement(element: PsiElement, location: PsiElement = element): FileAndService? {
      // The file comes from location, which defaults to element. Taking originalFile makes
      // completion copies lead to the real file. Returns null when there is no virtual file, as
      // for an in-memory file.
      val file = location.containingFile?.originalFile?.virtualFile ?: return null
      return getForFile(element.project, file)?.let { FileAndService(file, it) }
    }

    @JvmStatic
    fun getCompilerServiceForFile(project: Project, file: VirtualFile): TypeScriptCompilerService? =
      getForFile(project, file) as? TypeScriptCompilerService

    @JvmStatic
    @JvmOverloads
    fun restartServices(project: Project, recreateToolWindow: Boolean = false) {
      // Restarts every TypeScript service of the project, not only the one for a given file.
      // Services that aren't JSLanguageServiceBase are skipped.
      JSLanguageServiceProvider.getLanguageServices(project)
        .filterIsInstance<JSLanguageServiceBase>()
        .filter { it is TypeScriptService }
        .forEach { it.restart(recreateToolWindow) }
    }
  }
}
