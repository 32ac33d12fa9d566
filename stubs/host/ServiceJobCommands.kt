// The host program's commands for the TypeScript service jobs the IDE's features ask of it: quick info, navigation,
// completion and signature help, compiling, expression types, diagnostic templates and the checker provider.
package host

import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.navigation.actions.GotoDeclarationHandler
import com.intellij.lang.javascript.ecmascript6.TypeScriptAnnotatorCheckerProvider
import com.intellij.lang.javascript.evaluation.JSTypeEvaluationLocationProvider
import com.intellij.lang.javascript.psi.JSPsiReferenceElement
import com.intellij.lang.javascript.psi.types.JSTypeBaseImpl
import com.intellij.lang.javascript.service.JSLanguageServiceUtil
import com.intellij.lang.parameterInfo.CreateParameterInfoContext
import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings
import com.intellij.lang.typescript.compiler.TypeScriptLanguageServiceAnnotatorCheckerProvider
import com.intellij.lang.typescript.compiler.TypeScriptService
import com.intellij.lang.typescript.compiler.TypeScriptServiceResolveFacade
import com.intellij.lang.typescript.compiler.languageService.DiagnosticTemplatesEnProvider
import com.intellij.lang.typescript.compiler.languageService.DiagnosticTemplatesFallbackProvider
import com.intellij.lang.typescript.compiler.languageService.DiagnosticTemplatesMemoryCache
import com.intellij.lang.typescript.compiler.languageService.TypeScriptServerServiceCompletionEntry
import com.intellij.lang.typescript.compiler.languageService.TypeScriptServerServiceImpl
import com.intellij.lang.typescript.documentation.TypeScriptServiceQuickInfoFetcher
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil
import com.intellij.lang.typescript.resolve.TypeScriptCompilerEvaluationFacade
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiTreeUtil
import java.nio.file.Path

/** Opens the file in an editor and highlights it, as the IDE has it when a feature asks the service. */
fun openInService(project: Project, path: String): Pair<PsiFile, TypeScriptServerServiceImpl> {
  val file = projectFile(project, path)
  val service = startService(project, file)
  FileEditorManager.getInstance(project).openFile(file)
  awaitEditorEvent(service, file, true)
  highlight(project, file)
  return psiFile(project, path) to service
}

/** The offset of the text in the file; a `|` in the text marks the offset within it. */
fun offsetOf(file: PsiFile, text: String): Int {
  val document: Document = FileDocumentManager.getInstance().getDocument(file.virtualFile)!!
  val at = text.indexOf('|').coerceAtLeast(0)
  val start = document.text.indexOf(text.replace("|", ""))
  if (start < 0) throw IllegalArgumentException("No '$text' in ${file.name}")
  return start + at
}

/** S5: ts-quickinfo <file> <text>...: the quick info the documentation popup gets at each text: its type text and JSDoc. */
fun printQuickInfo(project: Project, args: List<String>) {
  val (file) = openInService(project, args[0])
  for (text in args.drop(1)) {
    val element = file.findElementAt(offsetOf(file, text))!!
    val fetcher = TypeScriptServiceQuickInfoFetcher()
    val info = fetcher.getServiceResult(element)
    println("$text: ${info ?: "no quick info"}")
    fetcher.getServiceDocumentation(element)?.takeIf { it.isNotEmpty() }?.let { println("  doc: $it") }
  }
}

/**
 * S12: ts-checker <file>... [no-service|no-package]: which type checker each file gets, the service's or the built-in
 * one, with the service turned off or its typescript package missing when asked.
 */
fun printCheckers(project: Project, args: List<String>) {
  val settings = TypeScriptCompilerSettings.getSettings(project)
  when (args.last()) {
    "no-service" -> settings.setUseService(false)
    "no-package" -> settings.typeScriptServiceDirectory = Path.of(project.basePath!!, "no-typescript").toString()
  }
  for (path in args.filter { !it.startsWith("no-") }) {
    val file = psiFile(project, path)
    // the service is asked for the file as the editor's highlighting does when the file is opened
    TypeScriptService.getCompilerServiceForFile(project, file.virtualFile)?.let { runCatching { startService(project, file.virtualFile) } }
    val provider = TypeScriptAnnotatorCheckerProvider.getCheckerProvider(file)
    val name = if (provider is TypeScriptLanguageServiceAnnotatorCheckerProvider) "service" else "built-in"
    println("$path: $name checker, empty type checker ${provider.useEmptyTypeChecker()}, skips errors ${provider.skipErrors(file)}")
  }
}

private fun describeTarget(target: PsiElement): String {
  val file = target.containingFile
  val document = FileDocumentManager.getInstance().getDocument(file.virtualFile)!!
  val line = document.getLineNumber(target.textRange.startOffset)
  val base = Path.of(target.project.basePath!!)
  val path = Path.of(file.virtualFile.path).let { if (it.startsWith(base)) base.relativize(it) else it.fileName }
  return "$path:${line + 1}:${target.textRange.startOffset - document.getLineStartOffset(line) + 1} ${target.text.lineSequence().first().take(60)}"
}

/**
 * S6: ts-goto <file> <text>...: the targets of Go to Declaration at each text, from the gotoDeclarationHandler
 * extensions, and those the service's resolve facade gives for the reference there.
 */
fun printDeclarations(project: Project, args: List<String>) {
  val (file) = openInService(project, args[0])
  val editor = FileEditorManager.getInstance(project).openFile(file.virtualFile).editor
  for (text in args.drop(1)) {
    val offset = offsetOf(file, text)
    val element = file.findElementAt(offset)
    val targets = GotoDeclarationHandler.EP_NAME.extensionList.flatMap { it.getGotoDeclarationTargets(element, offset, editor)?.toList() ?: emptyList() }
    println("$text: ${targets.size} target(s)")
    targets.forEach { println("  " + describeTarget(it)) }
    val reference = PsiTreeUtil.getParentOfType(element, JSPsiReferenceElement::class.java)
    val resolved = reference?.let { TypeScriptServiceResolveFacade.getInstance().getServiceNavigationTargets(it) }
    println("  resolve facade: ${resolved?.joinToString { describeTarget(it) } ?: "no targets"}")
  }
}

/**
 * S7: ts-completion <file> <text>...: the service's completion at each text (those matching the prefix typed before
 * it, as the IDE's list shows them), then the details of the first entry, as the list's documentation gets them.
 */
fun printCompletion(project: Project, args: List<String>) {
  val (file, service) = openInService(project, args[0])
  val document = FileDocumentManager.getInstance().getDocument(file.virtualFile)!!
  for (text in args.drop(1)) {
    val offset = offsetOf(file, text)
    val prefix = document.charsSequence.subSequence(0, offset).takeLastWhile { Character.isJavaIdentifierPart(it) }.toString()
    val parameters = CompletionParameters(file.findElementAt(maxOf(offset - 1, 0))!!, offset)
    val all = JSLanguageServiceUtil.awaitFuture(service.getCompletionItems(file.virtualFile, document, offset, parameters), 10_000)
    val items = all.orEmpty().filterNotNull().filter { it.name.startsWith(prefix) }
    println("$text: ${items.size} of ${all?.size ?: "no"} entries match '$prefix': ${items.take(12).joinToString { it.name }}${if (items.size > 12) ", ..." else ""}")
    val first = items.firstOrNull() as? TypeScriptServerServiceCompletionEntry ?: continue
    val detailed = JSLanguageServiceUtil.awaitFuture(service.getDetailedCompletionItems(file.virtualFile, listOf(first), document, offset), 10_000)
    val details = (detailed?.firstOrNull() as? TypeScriptServerServiceCompletionEntry)?.entry
    println("  ${first.name}: ${details?.displayParts.orEmpty().joinToString("") { it.text }} ${details?.documentation.orEmpty().joinToString("") { it.text }}")
    val resolved = service.resolveCompletionItem(file.virtualFile, document, offset, first.entry)
    println("  resolved: ${resolved?.kind} ${resolved?.kindModifiers.orEmpty()}")
  }
}

/** S7: ts-signature <file> <text>...: the parameter lists the service's signature help gives at each text, one per overload. */
fun printSignatureHelp(project: Project, args: List<String>) {
  val (file, service) = openInService(project, args[0])
  val editor = FileEditorManager.getInstance(project).openFile(file.virtualFile).editor
  for (text in args.drop(1)) {
    val context = object : CreateParameterInfoContext {
      override fun getEditor() = editor
      override fun getOffset() = offsetOf(file, text)
    }
    val signatures = JSLanguageServiceUtil.awaitFuture(service.getSignatureHelp(file, context), 10_000)?.toList()
    println("$text: ${signatures?.size ?: "no"} signature(s)")
    signatures?.forEach { println("  " + it.getTypeText(JSTypeBaseImpl.TypeTextFormat.PRESENTABLE)) }
  }
}

/**
 * S9: ts-compile <file or config>...: compiles each file (as the explicit Compile action does) or a config's project
 * through the service; the files it wrote, the files it compiled, and its errors.
 */
fun printCompile(project: Project, args: List<String>) {
  val base = Path.of(project.basePath!!)
  fun relative(path: String?): String? = path?.let { base.relativize(Path.of(it)).toString() }
  for (path in args) {
    val file = projectFile(project, path)
    val service = startService(project, file)
    val future = if (path.endsWith(".json")) service.compileProject(file) else service.compileFile(file, true)
    val result = JSLanguageServiceUtil.awaitFuture(future, 30_000)
    if (result == null) { println("$path: not compiled"); continue }
    println("$path: wrote ${result.emittedFiles.mapNotNull { relative(it) }.sorted()}, compiled ${result.processedFiles.mapNotNull { relative(it) }.sorted()}")
    for (error in result.results) println("  ${relative(error.absoluteFilePath)}:${error.line + 1}:${error.column + 1} ${error.description}")
  }
}

/**
 * S11: ts-diag-templates <version> <code>...: the message templates of each diagnostic code for a TypeScript version,
 * downloaded once into the system folder from the address of the registry key, and those of the bundled folder.
 */
fun printDiagnosticTemplates(project: Project, args: List<String>) {
  val provider = project.getService(DiagnosticTemplatesEnProvider::class.java)
  val fallback = ApplicationManager.getApplication().getService(DiagnosticTemplatesFallbackProvider::class.java)
  for (code in args.drop(1)) {
    val criteria = DiagnosticTemplatesMemoryCache.GetCriteria(code.toInt())
    println("$code: ${provider.getTemplates(args[0], criteria)}, bundled ${fallback.getTemplates(criteria)}")
  }
}

/** The largest element of the file with just the text (before the `|` if there is one) or, if none, the smallest holding it. */
fun elementOf(file: PsiFile, text: String): PsiElement {
  val start = offsetOf(file, text) - text.indexOf('|').coerceAtLeast(0)
  return TypeScriptPsiUtil.getPsiElementByRange(file, TextRange(start, start + text.substringBefore('|').length))!!
}

/**
 * S10: ts-type <file> <text>...: the type of each expression (the smallest element holding the text) as the IDE's type
 * evaluation gets it from the service, with 'Use types from server' on.
 */
fun printTypes(project: Project, args: List<String>) {
  TypeScriptCompilerSettings.getSettings(project).isUseTypesFromServer = true
  val (file) = openInService(project, args[0])
  val facade = project.getService(TypeScriptCompilerEvaluationFacade::class.java)
  for (text in args.drop(1)) {
    val element = elementOf(file, text)
    val type = JSTypeEvaluationLocationProvider.withTypeEvaluationLocation(element) { facade.getTypeFromService(element) }
    println("$text (${element.javaClass.simpleName}): ${type?.getTypeText(JSTypeBaseImpl.TypeTextFormat.PRESENTABLE)} ${type?.javaClass?.simpleName.orEmpty()}")
  }
}
