// The host program's commands for the Web Symbols jobs. The host plays a framework plug-in here: its smallest
// JS symbol, and a configurator that puts a variable's symbol in scope at the variable.
package host

import com.intellij.javascript.webSymbols.nodejs.PackageJsonWebSymbolsRegistryManager
import com.intellij.javascript.webSymbols.symbols.JSWebSymbolBase
import com.intellij.javascript.webSymbols.types.JSWebSymbolsAdditionalType
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil
import com.intellij.lang.javascript.psi.JSVariable
import com.intellij.lang.javascript.psi.types.JSTypeBaseImpl.TypeTextFormat
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory
import com.intellij.lang.javascript.psi.types.recordImpl.PropertySignatureImpl
import com.intellij.model.Pointer
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.serviceContainer.ExtensionBean
import com.intellij.webSymbols.WebSymbol
import com.intellij.webSymbols.WebSymbolsScope
import com.intellij.webSymbols.context.WebSymbolContextChangeListener
import com.intellij.webSymbols.context.WebSymbolsContext
import com.intellij.webSymbols.js.WebSymbolJsKind
import com.intellij.webSymbols.query.WebSymbolsListSymbolsQueryParams
import com.intellij.webSymbols.query.WebSymbolsQueryConfigurator
import com.intellij.webSymbols.query.WebSymbolsQueryExecutorFactory
import com.intellij.util.containers.Stack
import java.nio.file.Files
import java.nio.file.Path

/** A framework's symbol for a JS variable. */
class HostJSVariableSymbol(source: JSVariable) : JSWebSymbolBase<JSVariable>(source) {
  override val name: String get() = source.name ?: ""
  override val kind: String get() = "variables"
  override val jsKind: WebSymbolJsKind get() = WebSymbolJsKind.Variable
  override fun createPointer(): Pointer<HostJSVariableSymbol> = Pointer.hardPointer(this)
}

/** A framework's configurator: at a variable, the variable's symbol is in scope. */
class HostJSVariableScopeConfigurator : WebSymbolsQueryConfigurator {
  override fun getScope(project: Project, location: PsiElement?, context: WebSymbolsContext, allowResolve: Boolean): List<WebSymbolsScope> =
    listOfNotNull((location as? JSVariable)?.let(::HostJSVariableSymbol))
}

/** Registers the configurator as the framework plug-in's plugin.xml would. */
fun registerHostConfigurator() {
  (ApplicationManager.getApplication() as ApplicationImpl).pluginXml.extensions.add(
    ExtensionBean("com.intellij.webSymbols.queryConfigurator", mapOf("implementation" to HostJSVariableScopeConfigurator::class.java.name)))
}

fun findVariable(file: PsiFile, name: String): JSVariable {
  fun find(element: PsiElement): JSVariable? =
    (element as? JSVariable)?.takeIf { it.name == name } ?: element.children.firstNotNullOfOrNull(::find)
  return find(file) ?: throw IllegalArgumentException("No variable $name")
}

/** N9: js-symbol <file> <variable>: the framework's symbol of the variable, its documentation, its properties, and the record type built from them. */
fun printJSSymbol(project: Project, args: List<String>) {
  registerHostConfigurator()
  val variable = findVariable(psiFile(project, args[0]), args[1])
  val symbol = HostJSVariableSymbol(variable)
  println("symbol ${symbol.namespace}/${symbol.kind}/${symbol.name} (${symbol.properties["kind"]}), api status ${symbol.apiStatus.javaClass.simpleName}")
  println("type: ${(symbol.type as? com.intellij.lang.javascript.psi.JSType)?.getTypeText(TypeTextFormat.PRESENTABLE)}")
  println("description: ${symbol.description}")
  val doc = symbol.createDocumentation(null)!!
  println("documentation: header ${doc.header}, definition ${doc.definition}, details ${doc.definitionDetails}")
  val executor = WebSymbolsQueryExecutorFactory.create(variable)
  println("js/properties of the symbol:")
  for (property in symbol.getSymbols(WebSymbol.JS_PROPERTIES, WebSymbolsListSymbolsQueryParams(executor), Stack()).filterIsInstance<WebSymbol>()) {
    println("  ${property.name}: ${(property.type as? com.intellij.lang.javascript.psi.JSType)?.getTypeText(TypeTextFormat.PRESENTABLE)}, required ${property.required}")
  }
  val record = JSWebSymbolsAdditionalType(variable, JSTypeSourceFactory.createTypeSource(variable, true))
  println("record type ${record.getTypeText(TypeTextFormat.SIMPLE)}, properties ${record.propertyNames.sorted()}:")
  for (property in record.properties) {
    property as PropertySignatureImpl
    println("  ${property.memberName}: ${property.jsType?.getTypeText(TypeTextFormat.PRESENTABLE)}, optional ${property.isOptional}, read-only ${property.isReadonly}")
  }
}

/** Waits for the registry to tell that the Web Symbols context may have changed; false after 10 seconds without. */
private fun contextChange(project: Project): () -> Boolean {
  val changes = java.util.concurrent.Semaphore(0)
  project.messageBus.connect().subscribe(WebSymbolContextChangeListener.TOPIC, WebSymbolContextChangeListener { changes.release() })
  return { changes.tryAcquire(10, java.util.concurrent.TimeUnit.SECONDS).also { changes.drainPermits() } }
}

private fun printElements(project: Project, file: PsiFile) {
  val executor = WebSymbolsQueryExecutorFactory.create(file)
  val elements = executor.runListSymbolsQuery(WebSymbol.HTML_ELEMENTS)
  println("html/elements for ${file.name}: ${elements.size}")
  for (element in elements) {
    val attributes = element.getSymbols(WebSymbol.HTML_ATTRIBUTES, WebSymbolsListSymbolsQueryParams(executor), Stack()).filterIsInstance<WebSymbol>()
    println("  <${element.name}> from ${element.origin.library} ${element.origin.version}: ${element.description}")
    attributes.forEach { println("    ${it.name}: ${it.type}${if (it.required == true) ", required" else ""}") }
  }
  val packageJson = PackageJsonUtil.findUpPackageJson(file.virtualFile)!!
  println("  dependencies without web-types: " +
          PackageJsonWebSymbolsRegistryManager.getNodeModulesWithoutWebTypes(project, packageJson).map { it.name })
}

/**
 * N8: web-symbols <file> [<edited file> <text> [<replacement>]]: the html/elements (with their attributes) that the
 * web-types of the package.json's dependencies give the file; with an edit, the text is replaced on disk, the
 * files refreshed, and the elements printed again once the registry has caught up.
 */
fun printWebSymbols(project: Project, args: List<String>) {
  val changed = contextChange(project)
  project.service<PackageJsonWebSymbolsRegistryManager>()
  println("registry loaded: ${changed()}")
  val file = psiFile(project, args[0])
  printElements(project, file)
  if (args.size < 3) return
  val edited = Path.of(project.basePath!!, args[1])
  Files.writeString(edited, Files.readString(edited).replace(args[2], args.getOrElse(3) { "" }))
  LocalFileSystem.getInstance().findFileByPath(project.basePath!!)!!.refresh(false, true)
  println("${args[1]} edited, context changed: ${changed()}")
  printElements(project, file)
}
