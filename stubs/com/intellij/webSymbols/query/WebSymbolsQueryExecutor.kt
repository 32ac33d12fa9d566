// Stand-in for the IDE platform's Web Symbols queries: the configurators that give scopes for a location, the
// factory that makes an executor of their scopes, and the executor that runs queries over them.
package com.intellij.webSymbols.query

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.util.containers.Stack
import com.intellij.webSymbols.WebSymbol
import com.intellij.webSymbols.WebSymbolQualifiedKind
import com.intellij.webSymbols.WebSymbolQualifiedName
import com.intellij.webSymbols.WebSymbolsScope
import com.intellij.webSymbols.completion.WebSymbolCodeCompletionItem
import com.intellij.webSymbols.context.WebSymbolsContext
import com.intellij.webSymbols.context.WebSymbolsContextRulesProvider

interface WebSymbolNameConversionRulesProvider

class WebSymbolNamesProvider {
  /** The names a symbol may have to match the name. */
  fun getNames(qualifiedName: WebSymbolQualifiedName): List<String> = listOf(qualifiedName.name)
}

class WebSymbolsListSymbolsQueryParams(val queryExecutor: WebSymbolsQueryExecutor)
class WebSymbolsNameMatchQueryParams(val queryExecutor: WebSymbolsQueryExecutor)
class WebSymbolsCodeCompletionQueryParams(val queryExecutor: WebSymbolsQueryExecutor)

interface WebSymbolsQueryConfigurator {
  fun getScope(project: Project, location: PsiElement?, context: WebSymbolsContext, allowResolve: Boolean): List<WebSymbolsScope> =
    emptyList()

  fun getContextRulesProviders(project: Project, dir: VirtualFile): List<WebSymbolsContextRulesProvider> = emptyList()

  fun getNameConversionRulesProviders(project: Project, element: PsiElement?, context: WebSymbolsContext): List<WebSymbolNameConversionRulesProvider> =
    emptyList()

  fun beforeQueryExecutorCreation(project: Project) {}

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<WebSymbolsQueryConfigurator> = ExtensionPointName("com.intellij.webSymbols.queryConfigurator")
  }
}

/** Runs queries over the scopes; scopes exclusive for a kind hide the others. */
class WebSymbolsQueryExecutor(private val scopes: List<WebSymbolsScope>) {
  val namesProvider: WebSymbolNamesProvider = WebSymbolNamesProvider()

  private fun scopesFor(kind: WebSymbolQualifiedKind): List<WebSymbolsScope> =
    scopes.filter { it.isExclusiveFor(kind) }.ifEmpty { scopes }

  private fun stack() = Stack<WebSymbolsScope>().apply { addAll(scopes) }

  fun runListSymbolsQuery(qualifiedKind: WebSymbolQualifiedKind): List<WebSymbol> =
    scopesFor(qualifiedKind).flatMap { it.getSymbols(qualifiedKind, WebSymbolsListSymbolsQueryParams(this), stack()) }
      .filterIsInstance<WebSymbol>()

  fun runNameMatchQuery(namespace: String, kind: String, name: String): List<WebSymbol> {
    val qualifiedName = WebSymbolQualifiedName(namespace, kind, name)
    return scopesFor(qualifiedName.qualifiedKind).flatMap { it.getMatchingSymbols(qualifiedName, WebSymbolsNameMatchQueryParams(this), stack()) }
  }

  /**
   * The position is ignored, and the whole name serves as the completion prefix, where the
   * platform completes at that position within the name.
   */
  fun runCodeCompletionQuery(namespace: String, kind: String, name: String, position: Int): List<WebSymbolCodeCompletionItem> {
    val qualifiedName = WebSymbolQualifiedName(namespace, kind, name)
    return scopesFor(qualifiedName.qualifiedKind)
      .flatMap { it.getCodeCompletions(qualifiedName, WebSymbolsCodeCompletionQueryParams(this), stack()) }
  }
}

@Service(Service.Level.PROJECT)
class WebSymbolsQueryExecutorFactory(private val project: Project) : Disposable {
  /** An executor over the scopes every configurator gives for the location, each told first. */
  fun create(location: PsiElement?, allowResolve: Boolean = true): WebSymbolsQueryExecutor {
    val configurators = WebSymbolsQueryConfigurator.EP_NAME.getExtensionList()
    configurators.forEach { it.beforeQueryExecutorCreation(project) }
    // The context never has a framework here and no configurator is asked for name conversion or
    // context rules, while the platform works out the location's context and uses those rules.
    val context = WebSymbolsContext(null)
    return WebSymbolsQueryExecutor(configurators.flatMap { it.getScope(project, location, context, allowResolve) })
  }

  override fun dispose() {}

  companion object {
    @JvmStatic
    fun getInstance(project: Project): WebSymbolsQueryExecutorFactory = project.service()

    fun create(location: PsiElement, allowResolve: Boolean = true): WebSymbolsQueryExecutor =
      getInstance(location.project).create(location, allowResolve)
  }
}
