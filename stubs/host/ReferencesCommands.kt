// The host program's commands for the reference jobs (component usages and rename, package.json path mappings,
// copy/paste with imports), and the framework plug-in it plays for them: a component usage provider, registered in
// that plug-in's plugin.xml (host/META-INF/plugin.xml).
package host

import com.intellij.codeInsight.editorActions.CopyPastePostProcessor
import com.intellij.codeInsight.editorActions.TextBlockTransferableData
import com.intellij.lang.javascript.editor.JSCopyPasteService
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.util.Ref
import java.awt.EventQueue
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import com.intellij.find.findUsages.CustomUsageSearcher
import com.intellij.find.findUsages.FindUsagesOptions
import com.intellij.ide.DataManager
import com.intellij.javascript.JSModuleBaseReference
import com.intellij.lang.ecmascript6.psi.ES6FromClause
import com.intellij.lang.javascript.JavaScriptBundle
import com.intellij.lang.javascript.findUsages.JSComponentUsage
import com.intellij.lang.javascript.hints.JSComponentUsageProvider
import com.intellij.lang.javascript.psi.resolve.JSModuleReferenceContributor
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.refactoring.rename.RenamePsiFileProcessor
import com.intellij.ui.NonFocusableCheckBox
import com.intellij.usages.Usage
import com.intellij.usages.UsageView
import com.intellij.usages.rules.UsageFilteringRuleProvider
import com.intellij.util.Processor

/** The framework's components: .jsx and .tsx files named with a capital letter. */
class CapitalizedComponentUsageProvider : JSComponentUsageProvider {
  override fun isComponentFile(file: PsiFile): Boolean = file.name.first().isUpperCase() && file.name.endsWith("sx")
}

private fun relative(project: Project, file: VirtualFile?): String =
  file?.let { VfsUtilCore.findRelativePath(projectFile(project, "."), it, '/') } ?: "?"

/** E6: module-refs <file>: the file each module path of the imports resolves to through the module reference contributors. */
fun printModuleReferences(project: Project, args: List<String>) {
  val file = psiFile(project, args[0])
  for (clause in PsiTreeUtil.findChildrenOfType(file, ES6FromClause::class.java)) {
    val text = clause.referenceText ?: continue
    val references = JSModuleReferenceContributor.EP_NAME.extensionList.filter { it.isApplicable(clause) }
      .flatMap { it.getAllReferences(text, clause, 0, null).toList() }
    val best = references.sortedByDescending { (it as? JSModuleBaseReference)?.getWeight() ?: 0 }.firstNotNullOfOrNull { it.resolve() }
    println("$text -> ${if (best is PsiFile) relative(project, best.virtualFile) else "nothing"}")
  }
}

private fun describe(project: Project, usage: Usage): String {
  val info = (usage as JSComponentUsage).usageInfo
  val file = info.element.containingFile
  val document = PsiDocumentManager.getInstance(project).getDocument(file)!!
  val range = info.navigationRange
  val line = document.getLineNumber(range.startOffset)
  return "${relative(project, file.virtualFile)}:${line + 1}: ${document.text.substring(range.startOffset, range.endOffset)} (${info.element.javaClass.simpleName})"
}

/** E4: component-usages <file>: Find Usages of a component file, then the usage view's list with its filter toggled. */
fun printComponentUsages(project: Project, args: List<String>) {
  val file = psiFile(project, args[0])
  val usages = ArrayList<Usage>()
  CustomUsageSearcher.EP_NAME.extensionList.forEach {
    it.processElementUsages(file, Processor { usage -> usages.add(usage) }, FindUsagesOptions(GlobalSearchScope.projectScope(project)))
  }
  println("usages of ${args[0]}:")
  usages.forEach { println("  " + describe(project, it)) }
  // the usage view of the file: its filtering rules, and the toggles the rule providers offer there
  val context = object : DataContext {
    @Suppress("UNCHECKED_CAST")
    override fun <T> getData(key: DataKey<T>): T? = when (key) {
      CommonDataKeys.PROJECT -> project as T
      CommonDataKeys.PSI_FILE -> file as T
      else -> null
    }
  }
  DataManager.getInstance().setDataContext(context)
  val providers = UsageFilteringRuleProvider.EP_NAME.extensionList
  fun show() {
    val rules = providers.flatMap { it.getActiveRules(project).toList() }
    val visible = usages.filter { usage -> rules.all { it.isVisible(usage, emptyArray()) } }
    println("usage view (${visible.size} of ${usages.size} shown):")
    visible.forEach { println("  " + describe(project, it)) }
  }
  show()
  for (action in providers.flatMap { it.createFilteringActions(object : UsageView {}).toList() }) {
    println("toggle '${action.text}'")
    action.actionPerformed(AnActionEvent(context))
    show()
  }
}

/** E5: rename-component <file> <new name> [on|off]: renames the file in the rename dialog with its component usages box ticked or not; the files of its folder after. */
fun renameComponent(project: Project, args: List<String>) {
  val file = psiFile(project, args[0])
  val dialog = RenamePsiFileProcessor.forElement(file).createRenameDialog(project, file, null, null)
  dialog.panel.components.filterIsInstance<NonFocusableCheckBox>()
    .filter { it.text == JavaScriptBundle.message("js.rename.search.for.component.usages") }
    .forEach { it.isSelected = args.getOrElse(2) { "on" } == "on" }
  val dir = file.virtualFile.parent!!
  dialog.performRename(args[1])
  for (child in dir.children) {
    println("--- ${relative(project, child)}")
    print(String(child.contentsToByteArray()))
  }
}

/**
 * E3: copy-paste <file> <text> <target> <after>: copies the text from the file in its editor and pastes it in the
 * target's editor after the other text; the target after the imports are processed.
 */
fun copyPaste(project: Project, args: List<String>) {
  print(copyPaste(project, args[0], args[1], args[2], args[3]).text)
}

/** Copies the text from the file and pastes it after the other text in the target; the target's document after the imports are made. */
fun copyPaste(project: Project, path: String, text: String, target: String, after: String): Document {
  val editors = FileEditorManager.getInstance(project)
  val source = editors.openFile(projectFile(project, path)).editor
  val start = source.document.text.indexOf(text).also { require(it >= 0) { "No $text in $path" } }
  val file = psiFile(project, path)
  val data = CopyPastePostProcessor.EP_NAME.extensionList.flatMap {
    it.collectTransferableData(file, source, intArrayOf(start), intArrayOf(start + text.length))
  }
  val clipboard = object : Transferable {
    override fun getTransferDataFlavors() = (data.map { it.flavor } + DataFlavor.stringFlavor).toTypedArray()
    override fun isDataFlavorSupported(flavor: DataFlavor) = flavor in transferDataFlavors
    // Any flavor not in the collected data gives the pasted text here, where the Transferable
    // contract has getTransferData throw UnsupportedFlavorException for a flavor it does not
    // support.
    override fun getTransferData(flavor: DataFlavor): Any = data.firstOrNull { it.flavor == flavor } ?: text
  }
  val editor = editors.openFile(projectFile(project, target)).editor
  val offset = editor.document.text.indexOf(after).also { require(it >= 0) { "No $after in $target" } } + after.length
  CommandProcessor.getInstance().executeCommand(project, {
    editor.document.insertString(offset, text)
    // These bounds keep the offsets of the paste, unlike a RangeMarker from the document, which
    // moves with later edits before or inside its range.
    val bounds = object : RangeMarker {
      override fun getDocument(): Document = editor.document
      override fun getStartOffset() = offset
      override fun getEndOffset() = offset + text.length
    }
    for (processor in CopyPastePostProcessor.EP_NAME.extensionList) {
      @Suppress("UNCHECKED_CAST")
      (processor as CopyPastePostProcessor<TextBlockTransferableData>).let {
        it.processTransferableData(project, editor, bounds, bounds.endOffset, Ref.create(), it.extractTransferableData(clipboard))
      }
    }
  }, "Paste", Any())
  // the imports are made later: on the event thread, then in the service's coroutines
  EventQueue.invokeAndWait {}
  runBlocking { service<JSCopyPasteService>().cs.coroutineContext.job.children.toList().joinAll() }
  return editor.document
}
