// The host program's commands for the reference jobs (component usages and rename, package.json path mappings,
// copy/paste with imports), and the framework plug-in it plays for them: a component usage provider and a
// package.json mapping contributor, registered in plugin.xml as that plug-in's would be.
package host

import com.intellij.codeInsight.editorActions.CopyPastePostProcessor
import com.intellij.codeInsight.editorActions.TextBlockTransferableData
import com.intellij.lang.Language
import com.intellij.lang.ecmascript6.editor.JSCopyPasteProcessorBase
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil
import com.intellij.lang.javascript.editor.JSCopyPasteService
import com.intellij.lang.javascript.psi.JSReferenceExpression
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.util.Ref
import com.intellij.openapi.util.TextRange
import java.awt.EventQueue
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import com.intellij.openapi.util.Pair as JPair
import com.intellij.find.findUsages.CustomUsageSearcher
import com.intellij.find.findUsages.FindUsagesOptions
import com.intellij.ide.DataManager
import com.intellij.javascript.JSModuleBaseReference
import com.intellij.javascript.nodejs.PackageJsonData
import com.intellij.lang.ecmascript6.psi.ES6FromClause
import com.intellij.lang.javascript.JavaScriptBundle
import com.intellij.lang.javascript.findUsages.JSComponentUsage
import com.intellij.lang.javascript.frameworks.modules.JSModulePathMappings
import com.intellij.lang.javascript.frameworks.modules.JSModulePathSubstitution
import com.intellij.lang.javascript.frameworks.modules.JSModulePathSubstitutionImpl
import com.intellij.lang.javascript.frameworks.modules.JSPackageJsonMappingContributorBase
import com.intellij.lang.javascript.hints.JSComponentUsageProvider
import com.intellij.lang.javascript.psi.resolve.JSModuleReferenceContributor
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiReference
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

/** Module paths into installed packages through the subpaths their package.json "exports" maps. */
open class PackageExportsMappingContributor : JSPackageJsonMappingContributorBase() {
  override fun isRootAcceptable(placeRoot: VirtualFile): Boolean = true

  /** The package folder in the nearest node_modules that has it. */
  override fun getModuleRoot(unquotedRefText: String, host: PsiElement, placeRoot: VirtualFile): VirtualFile? {
    val name = unquotedRefText.split('/').let { it.take(if (it[0].startsWith("@")) 2 else 1) }
    return generateSequence(placeRoot) { it.parent }.firstNotNullOfOrNull { VfsUtil.findRelativeFile(it, "node_modules", *name.toTypedArray()) }
  }

  override fun getSubstitutions(packageJsonData: PackageJsonData): JSModulePathMappings<JSModulePathSubstitution> =
    JSModulePathMappings.build(packageJsonData.exports.map { (path, targets) -> JSModulePathSubstitutionImpl(packageJsonData.name + path.removePrefix("."), targets) })

  override fun isRefTextAcceptable(unquotedRefText: String): Boolean = !unquotedRefText.startsWith(".") && !unquotedRefText.startsWith("/")

  override fun isPlaceAcceptableForImport(placeRoot: VirtualFile, moduleRoot: VirtualFile): Boolean = true

  override fun buildReferenceForExternalPackage(mappings: List<String>, matchedStar: String?, unquotedRefText: String, host: PsiElement,
                                                offset: Int): PsiReference? = null
}

/** The imported names a copied text uses: each with whether it is a module's default export, and the module's file. */
class ImportedNames(val names: List<Triple<String, Boolean, String>>) : TextBlockTransferableData {
  override fun getFlavor(): DataFlavor = FLAVOR

  companion object {
    val FLAVOR = DataFlavor(ImportedNames::class.java, "imported names")
  }
}

/** Copy and paste bring the imports of the names the text uses. */
class ImportsCopyPasteProcessor : JSCopyPasteProcessorBase<ImportedNames>() {
  override fun getDataFlavor(): DataFlavor = ImportedNames.FLAVOR

  override fun collectTransferableData(rangesWithParents: List<Pair<PsiElement, TextRange>>): ImportedNames? {
    val names = rangesWithParents.flatMap { (parent, range) ->
      (PsiTreeUtil.findChildrenOfType(parent, JSReferenceExpression::class.java) + listOfNotNull(parent as? JSReferenceExpression))
        .filter { range.contains(it.textRange) }
        .mapNotNull { ref ->
          val declaration = JSStubBasedPsiTreeUtil.resolveReferenceLocally(ref, ref.referenceName) ?: return@mapNotNull null
          val module = PsiTreeUtil.getParentOfType(declaration, ES6ImportDeclaration::class.java)?.let(JSFileReferencesUtil::resolveModuleReferences)
          (module?.firstOrNull() as? PsiFile)?.let { Triple(ref.referenceName!!, declaration is ES6ImportedBinding, it.virtualFile.path) }
        }
    }.distinct()
    return if (names.isEmpty()) null else ImportedNames(names)
  }

  override fun processTransferableData(values: List<ImportedNames>, exportScope: PsiElement, pasteContext: PsiElement, pasteContextLanguage: Language) {
    val project = exportScope.project
    service<JSCopyPasteService>().scheduleImportProcessing(project, {
      values.map { data ->
        data to data.names.mapNotNull { (name, isDefault, path) ->
          val target = findFile(path, exportScope, GlobalSearchScope.projectScope(project))
          if (target == null || JSStubBasedPsiTreeUtil.resolveLocally(name, exportScope) != null) null
          else JPair.create(ES6ImportPsiUtil.CreateImportExportInfo(name, isDefault), target)
        }
      }
    }, { results -> results.forEach { result -> result?.second?.forEach { ES6ImportPsiUtil.insertImport(exportScope, it.first, it.second) } } })
  }

  override fun isAcceptablePasteContext(context: PsiElement): Boolean = true

  override fun isAcceptableCopyContext(file: PsiFile, contextElements: List<PsiElement>): Boolean = true

  override fun getExportScope(file: PsiFile, caret: Int): PsiElement = file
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
    override fun getTransferData(flavor: DataFlavor): Any = data.firstOrNull { it.flavor == flavor } ?: text
  }
  val editor = editors.openFile(projectFile(project, target)).editor
  val offset = editor.document.text.indexOf(after).also { require(it >= 0) { "No $after in $target" } } + after.length
  CommandProcessor.getInstance().executeCommand(project, {
    editor.document.insertString(offset, text)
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
