/*
 * Carries import information through copy and paste of JS code. On copy, it collects the
 * references and JSX tags inside each copied range and resolves each one locally to its
 * declaration. When that declaration sits in an import whose module resolves to a file, it records
 * the binding text, whether it is an ES6ImportedBinding, and the module file's path. On paste, it
 * schedules a lookup of each recorded file in the project scope, skips names already declared in
 * the target file, and then inserts an import for each remaining name.
 */
package com.intellij.lang.ecmascript6.editor

import com.intellij.codeInsight.editorActions.TextBlockTransferableData
import com.intellij.lang.Language
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil
import com.intellij.lang.javascript.editor.JSCopyPasteService
import com.intellij.lang.javascript.psi.JSReferenceExpression
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.xml.XmlTag
import java.awt.datatransfer.DataFlavor
import com.intellij.openapi.util.Pair as JPair

/** The imports a copied text uses: each binding as the import writes it (`a`, `a as b`, `* as b`), whether it stands outside braces, and the module's file. */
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
    // The parent is added to the candidates because findChildrenOfType excludes it, so a range
    // that is a single reference is still covered.
    val names = rangesWithParents.flatMap { (parent, range) ->
      (PsiTreeUtil.findChildrenOfType(parent, JSReferenceExpression::class.java) + PsiTreeUtil.findChildrenOfType(parent, XmlTag::class.java) + parent)
        .filter { range.contains(it.textRange) }
        // JSX tag names refer as JS names do
        .flatMap { e -> if (e is XmlTag) e.references.map { e to it.rangeInElement.substring(e.text) } else listOf(e to (e as? JSReferenceExpression)?.referenceName) }
        .mapNotNull { (ref, name) ->
          val declaration = JSStubBasedPsiTreeUtil.resolveReferenceLocally(ref, name) ?: return@mapNotNull null
          // Declarations outside an import declaration get no module and are dropped. Whitespace
          // runs in the binding, newlines included, collapse to one space, so the text `a  as\n b`
          // is stored as `a as b`.
          val module = PsiTreeUtil.getParentOfType(declaration, ES6ImportDeclaration::class.java)?.let(JSFileReferencesUtil::resolveModuleReferences)
          (module?.firstOrNull() as? PsiFile)?.let { Triple(declaration.text.replace(Regex("\\s+"), " "), declaration is ES6ImportedBinding, it.virtualFile.path) }
        }
    }.distinct()
    // Returns null when no imported name was found, so nothing is stored for this copy.
    return if (names.isEmpty()) null else ImportedNames(names)
  }

  override fun processTransferableData(values: List<ImportedNames>, exportScope: PsiElement, pasteContext: PsiElement, pasteContextLanguage: Language) {
    val project = exportScope.project
    // The first lambda works out the imports to add and the second inserts them. Each result pairs
    // the data with its list of import infos and target files.
    service<JSCopyPasteService>().scheduleImportProcessing(project, {
      values.map { data ->
        data to data.names.mapNotNull { (name, isDefault, path) ->
          val target = findFile(path, exportScope, GlobalSearchScope.projectScope(project))
          // Takes the last word of the binding as the local name, so both `a as b` and `* as b`
          // check `b`. A name that already resolves in the file, or whose module file is not in
          // the project, gets no import.
          if (target == null || JSStubBasedPsiTreeUtil.resolveLocally(name.substringAfterLast(' '), exportScope) != null) null
          else JPair.create(ES6ImportPsiUtil.CreateImportExportInfo(name, isDefault), target)
        }
      }
    }, { results -> results.forEach { result -> result?.second?.forEach { ES6ImportPsiUtil.insertImport(exportScope, it.first, it.second) } } })
  }

  /**
   * Sets no limit on where a copy or paste is handled.
   */
  override fun isAcceptablePasteContext(context: PsiElement): Boolean = true

  override fun isAcceptableCopyContext(file: PsiFile, contextElements: List<PsiElement>): Boolean = true

  /**
   * Imports go into the whole file being pasted into, and the same file is the scope checked for
   * names already declared.
   */
  override fun getExportScope(file: PsiFile, caret: Int): PsiElement = file
}
