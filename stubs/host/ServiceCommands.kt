// The host program's commands for the TypeScript language service jobs: its start and restart, the errors of a file
// shown by the editor's highlighting, the project's errors in the Problems view, and editors opened and closed.
package host

import com.intellij.analysis.problemsView.ProblemsCollector
import com.intellij.codeHighlighting.TextEditorHighlightingPassRegistrar
import com.intellij.codeInsight.daemon.impl.BackgroundUpdateHighlightersUtil
import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.lang.javascript.service.JSLanguageServiceExecutor
import com.intellij.lang.javascript.service.JSLanguageServiceUpdateContext
import com.intellij.lang.javascript.service.JSLanguageServiceQueueImpl
import com.intellij.lang.javascript.service.JSLanguageServiceUtil
import com.intellij.lang.javascript.service.protocol.LocalFilePath
import com.intellij.lang.typescript.compiler.TypeScriptCompilerService
import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings
import com.intellij.lang.typescript.compiler.TypeScriptService
import com.intellij.lang.typescript.compiler.languageService.TypeScriptServerServiceImpl
import com.intellij.lang.typescript.compiler.languageService.protocol.TypeScriptLanguageServiceCache
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.SemanticDiagnosticsSyncRequest
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptEnsureFileAndProjectOpened
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptFileLocationRequestArgs
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager

/** The TypeScript service that takes the file (or the project's for a config), started; its start error when it could not start. */
fun startService(project: Project, file: VirtualFile): TypeScriptServerServiceImpl {
  val service = (TypeScriptService.getCompilerServiceForFile(project, file) ?: TypeScriptCompilerService.getAll(project).singleOrNull()?.takeIf { file.extension == "json" })
    as? TypeScriptServerServiceImpl ?: throw IllegalStateException("No TypeScript service for ${file.path}")
  // bringing the service up to date with the editors starts it, as the editor's highlighting does
  service.update(ReadAction.compute<JSLanguageServiceUpdateContext, RuntimeException> { service.createUpdateContext(null) })
  val process = service.getProcessIfCreated() ?: throw IllegalStateException("The service did not start: ${service.getServiceCreationError()}")
  val deadline = System.currentTimeMillis() + JSLanguageServiceUtil.getTimeout()
  while (process.state == JSLanguageServiceExecutor.State.STARTING && System.currentTimeMillis() < deadline) Thread.sleep(50)
  if (process.state != JSLanguageServiceExecutor.State.STARTED) throw IllegalStateException("The service did not start: ${process.startErrorMessage}")
  return service
}

/** Opens the file in an editor and runs the editor's highlighting passes on it; what they set, by start offset. */
fun highlight(project: Project, file: VirtualFile): List<HighlightInfo> {
  val editor = FileEditorManager.getInstance(project).openFile(file).editor
  val psiFile = PsiManager.getInstance(project).findFile(file) ?: throw IllegalArgumentException("No language for ${file.path}")
  for (pass in TextEditorHighlightingPassRegistrar.getInstance(project).instantiatePasses(psiFile, editor)) {
    pass.collectInformation(EmptyProgressIndicator())
    pass.applyInformationToEditor()
  }
  return BackgroundUpdateHighlightersUtil.getHighlights(editor.document)
}

fun describe(info: HighlightInfo, document: Document): String {
  fun position(offset: Int) = document.getLineNumber(offset).let { "${it + 1}:${offset - document.getLineStartOffset(it) + 1}" }
  return "${info.severity} ${position(info.startOffset)}-${position(info.endOffset)} ${info.description}"
}

private fun printHighlights(project: Project, file: VirtualFile) {
  val document = FileEditorManager.getInstance(project).openFile(file).editor.document
  val infos = highlight(project, file)
  println("${file.name}: ${infos.size} error(s)")
  infos.forEach { println("  " + describe(it, document)) }
}

/** S2: ts-errors <file>...: the errors the highlighting pass shows for each file, from the service. */
fun printServiceErrors(project: Project, args: List<String>) {
  for (path in args) {
    val file = projectFile(project, path)
    startService(project, file)
    printHighlights(project, file)
  }
}

/** S2: ts-edit <file> <text> <replacement>: the errors, then those after the text is replaced in the editor, unsaved. */
fun printErrorsAfterEdit(project: Project, args: List<String>) {
  val file = projectFile(project, args[0])
  startService(project, file)
  printHighlights(project, file)
  val document = FileEditorManager.getInstance(project).openFile(file).editor.document
  val offset = document.text.indexOf(args[1]).takeIf { it >= 0 } ?: throw IllegalArgumentException("No '${args[1]}' in ${args[0]}")
  document.replaceString(offset, offset + args[1].length, args[2])
  println("after replacing '${args[1]}' with '${args[2]}':")
  printHighlights(project, file)
}

/** S3: ts-project-errors <file>: the project's errors as the Problems view lists them, once the file is highlighted. */
fun printProjectErrors(project: Project, args: List<String>) {
  TypeScriptCompilerSettings.getSettings(project).isShowAllProjectErrors = true
  val file = projectFile(project, args[0])
  startService(project, file)
  highlight(project, file)
  // the service sends the errors of the other files after those of this one
  var problems = ProblemsCollector.getInstance(project).problems
  val deadline = System.currentTimeMillis() + 5000
  do {
    Thread.sleep(500)
    val now = ProblemsCollector.getInstance(project).problems
    if (now.size == problems.size && now.isNotEmpty()) break
    problems = now
  } while (System.currentTimeMillis() < deadline)
  println("${problems.size} problem(s)")
  problems.map { "  ${it.file.name}:${it.line + 1}:${it.column + 1} ${it.text}" }.sorted().forEach(::println)
}

/** S1: ts-restart <file>: the service's errors, a restart, and the errors again from the new process. */
fun restartService(project: Project, args: List<String>) {
  val file = projectFile(project, args[0])
  val service = startService(project, file)
  val before = service.getProcessIfCreated()
  println("started: TypeScript ${service.getServiceVersion()}")
  printHighlights(project, file)
  TypeScriptService.restartServices(project)
  startService(project, file)
  println("restarted: ${if (service.getProcessIfCreated() !== before) "a new process" else "the same process"}, TypeScript ${service.getServiceVersion()}")
  printHighlights(project, file)
}

/**
 * The type errors the service sees in the file, as it has the file: the editor's text while open, else the file's. The
 * request goes as the IDE's requests for a file do, after the command that makes sure the file and its project are open
 * in the service; a failed request gives its message.
 */
fun semanticErrors(service: TypeScriptCompilerService, file: VirtualFile): List<String> {
  val path = JSLanguageServiceUtil.normalizeNameAndPath(file)!!
  service.sendCommand(TypeScriptEnsureFileAndProjectOpened(TypeScriptFileLocationRequestArgs().also { it.file = LocalFilePath.create(path) }))
  val future = service.sendCommand(SemanticDiagnosticsSyncRequest(path, null)) { _, answer ->
    if (!answer.isSuccess()) listOf("failed: ${answer.getErrorMessage()?.lineSequence()?.first()}")
    else answer.element.getAsJsonArray("body")?.map { it.asJsonObject.get("text").asString }
  }
  return future?.let { JSLanguageServiceUtil.awaitFuture(it, 10_000) } ?: listOf("no answer")
}

/** Waits until the editor listener has handed the opening or closing of the file's editor to the service. */
fun awaitEditorEvent(service: TypeScriptServerServiceImpl, file: VirtualFile, open: Boolean) {
  fun field(o: Any, type: Class<*>, name: String) = type.getDeclaredField(name).also { it.isAccessible = true }.get(o)
  val cache = field(service.getProcessIfCreated()!!, JSLanguageServiceQueueImpl::class.java, "myCacheData")
  val opened = field(cache, TypeScriptLanguageServiceCache::class.java, "myOpenedFilesByEvent") as Set<*>
  val deadline = System.currentTimeMillis() + JSLanguageServiceUtil.getTimeout()
  while (opened.contains(file) != open && System.currentTimeMillis() < deadline) Thread.sleep(20)
}

/**
 * S4: ts-open-close <file> <text> <replacement>: replaces the text in the file's document, unsaved, then opens the file in
 * an editor and closes it; after each has reached the service, the errors the service sees in the file.
 */
fun openAndClose(project: Project, args: List<String>) {
  val file = projectFile(project, args[0])
  val service = startService(project, file)
  val manager = FileEditorManager.getInstance(project)
  val document = com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getDocument(file)!!
  val offset = document.text.indexOf(args[1]).takeIf { it >= 0 } ?: throw IllegalArgumentException("No '${args[1]}' in ${args[0]}")
  document.replaceString(offset, offset + args[1].length, args[2])
  for (open in listOf(true, false)) {
    if (open) manager.openFile(file) else manager.closeFile(file)
    awaitEditorEvent(service, file, open)
    val errors = semanticErrors(service, file)
    println("${if (open) "opened" else "closed"}: ${errors.size} error(s) ${errors.joinToString("; ")}")
  }
}

/** S8: ts-inlays <file>: the inlay hints the TypeScript service gives in the file's editor. */
fun printInlaysFromService(project: Project, args: List<String>) {
  val file = projectFile(project, args[0])
  startService(project, file)
  printServiceInlays(project, file)
}
