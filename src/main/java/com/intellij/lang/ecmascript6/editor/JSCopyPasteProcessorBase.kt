/*
 * Connects copy and paste in JS and HTML-compatible files to subclass logic that records data
 * about the copied code and reapplies it at the paste site. On copy, each selection is mapped to
 * the outermost element spanning the same text, with offsets converted into injected coordinates
 * inside an injection. The selection is dropped when it overlaps unsupported content, and the
 * subclass then builds a single transferable from all the ranges. On paste, the data is read back
 * by its flavor, the document is committed, the caret context and export scope are resolved, and
 * the subclass processes the values. Both phases stop in dumb mode, for non-local files, or when
 * the subclass rejects the context.
 */
package com.intellij.lang.ecmascript6.editor

import com.intellij.codeInsight.editorActions.CopyPastePostProcessor
import com.intellij.codeInsight.editorActions.TextBlockTransferableData
import com.intellij.lang.Language
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclarationPart
import com.intellij.lang.html.HtmlCompatibleFile
import com.intellij.lang.injection.InjectedLanguageManager
import com.intellij.lang.javascript.DialectDetector
import com.intellij.lang.javascript.psi.JSEmbeddedContent
import com.intellij.lang.javascript.psi.JSExecutionScope
import com.intellij.lang.javascript.psi.JSFile
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.progress.PerformInBackgroundOption
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.util.Ref
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.PsiFile
import com.intellij.psi.impl.source.tree.LeafElement
import com.intellij.psi.impl.source.tree.injected.InjectedLanguageUtil
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.PsiUtilCore
import com.intellij.util.containers.ContainerUtil
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import kotlin.jvm.JvmStatic
import kotlin.math.max
import org.jetbrains.annotations.Contract

/**
 * <p>This class serves as a base for copy/paste lifecycle implementation within JS "streams".
 *
 * <p>Base assertion for copy/paste lifecycle is 3-phase approach:
 * <ol>
 *   <li>Plug into CopyPastePostProcessor lifecycle.
 *   <li>Get text ranges and Transferable objects via {@link this#collectTransferableData}
 *    method override.
 *   <li>Process collected data (e.g. adjust dependencies of artifacts
 *   located within the copied ranges)
 * </ol>
 */
abstract class JSCopyPasteProcessorBase<T : TextBlockTransferableData> : CopyPastePostProcessor<T>() {
  companion object {
    val LOGGER = Logger.getInstance(JSCopyPasteProcessorBase::class.java)

    /**
     * True only when indexes are ready, the file has a virtual file in the local file system, and
     * it is a JSFile or HTML-compatible file. This check gates copy, paste and the request to
     * commit documents.
     */
    @Contract("null -> false")
    private fun checkFile(file: PsiFile?): Boolean {
      if (file == null || DumbService.isDumb(file.project)) return false
      val virtualFile = file.virtualFile
      return virtualFile != null && virtualFile.isInLocalFileSystem && (file is JSFile || file is HtmlCompatibleFile)
    }

    /**
     * An empty range yields null. The leaves at the first and last selected characters are looked
     * up, preferring injected elements, and their common parent is found. The loop then climbs
     * while an ancestor has exactly the same text range. For example, if an identifier's reference
     * expression and that expression's statement cover identical text, the statement is returned.
     */
    private fun findCommonParent(root: PsiFile, startOffset: Int, endOffset: Int): PsiElement? {
      if (startOffset == endOffset) return null
      val manager = InjectedLanguageManager.getInstance(root.getProject())
      val left = manager.findInjectedElementAt(root, startOffset) ?: root.findElementAt(startOffset)
      val right = manager.findInjectedElementAt(root, endOffset - 1) ?: root.findElementAt(endOffset - 1)
      if (left == null || right == null) return null
      var commonParent = PsiTreeUtil.findCommonParent(left, right) ?: return null
      val commonParentRange = commonParent.textRange
      var parent = commonParent.parent
      while (parent != null && commonParentRange == parent.textRange) {
        commonParent = parent
        parent = parent.parent
      }
      return commonParent
    }

    @JvmStatic
    protected fun findFile(path: String, scopeElement: PsiElement, scope: GlobalSearchScope): PsiElement? {
      val virtualFile = PsiUtilCore.getVirtualFile(scopeElement) ?: return null
      val candidateFile = virtualFile.fileSystem.findFileByPath(path)
      if (candidateFile != null && scope.accept(candidateFile)) {
        val targetFile = scopeElement.manager.findFile(candidateFile)
        return if (targetFile != null && targetFile != scopeElement) targetFile else null
      }
      return null
    }

    @JvmStatic
    protected fun runInBackground(project: Project, @NlsContexts.ProgressTitle title: String, job: () -> Unit) {
      if (ApplicationManager.getApplication().isUnitTestMode()) {
        job.invoke()
        return
      }
      ApplicationManager.getApplication().executeOnPooledThread {
        if (!project.isOpen) return@executeOnPooledThread
        ProgressManager.getInstance().run(object : Task.Backgroundable(project, title, true, PerformInBackgroundOption.DEAF) {
          override fun run(indicator: ProgressIndicator) {
            job.invoke()
          }
        })
      }
    }

    @JvmStatic
    fun getContextElementOrFile(file: PsiFile, offset: Int): PsiElement {
      val offsetToCheck = if (offset == file.textLength) max(0, offset - 1) else offset
      val result =
        InjectedLanguageManager.getInstance(file.project).findInjectedElementAt(file, offsetToCheck)
        ?: file.findElementAt(offsetToCheck)
      // If the element found is preceded by a zero-length, non-error sibling, that sibling's
      // deepest first descendant is returned as the context instead.
      result?.prevSibling?.takeIf { it !is PsiErrorElement && it.textLength == 0 }?.let {
        var e: PsiElement = it
        while (e.firstChild != null) e = e.firstChild
        return e
      }
      return result ?: file
    }
  }

  protected abstract fun getDataFlavor(): DataFlavor
  /**
   * Receives one (parent, range) pair per non-empty selection, in caret order. Returning null
   * means nothing is put on the clipboard.
   */
  protected abstract fun collectTransferableData(rangesWithParents: List<Pair<PsiElement, TextRange>>): T?
  protected abstract fun processTransferableData(
    values: List<T>,
    exportScope: PsiElement,
    pasteContext: PsiElement,
    pasteContextLanguage: Language
  )

  protected abstract fun isAcceptablePasteContext(context: PsiElement): Boolean
  protected abstract fun isAcceptableCopyContext(file: PsiFile, contextElements: List<PsiElement>): Boolean
  /**
   * A null export scope stops the paste before processTransferableData is called.
   */
  protected abstract fun getExportScope(file: PsiFile, caret: Int): PsiElement?

  final override fun requiresAllDocumentsToBeCommitted(editor: Editor, project: Project): Boolean {
    return checkFile(PsiDocumentManager.getInstance(project).getPsiFile(editor.document))
  }

  final override fun collectTransferableData(file: PsiFile, editor: Editor, startOffsets: IntArray, endOffsets: IntArray): List<T> {
    if (!checkFile(file)) return emptyList()

    // The context is computed at each selection start, and leaf tokens are replaced by their
    // parent so the subclass sees composite elements.
    val contextInfo = startOffsets.map { startOffset -> getContextElementOrFile(file, startOffset).let { if (it is LeafElement) it.parent else it } }
    if (!isAcceptableCopyContext(file, contextInfo)) return emptyList()

    try {
      val rangesWithParents = ArrayList<Pair<PsiElement, TextRange>>()
      for (i in startOffsets.indices) {
        val parent =
          findCommonParent(file, startOffsets[i], endOffsets[i]) ?: continue
        // Inside an injection, host offsets are converted to unescaped injected offsets so that
        // the range matches the injected parent's coordinates.
        val injectionWindow = InjectedLanguageUtil.getDocumentWindow(parent)
        val textRange = when (injectionWindow) {
          null -> TextRange(startOffsets[i], endOffsets[i])
          else -> TextRange(
            InjectedLanguageUtil.hostToInjectedUnescaped(injectionWindow, startOffsets[i]),
            InjectedLanguageUtil.hostToInjectedUnescaped(injectionWindow, endOffsets[i])
          )
        }
        // A single unsupported range discards the data for every caret.
        if (hasUnsupportedContentInCopyContext(parent, textRange)) return emptyList()
        rangesWithParents.add(Pair(parent, textRange))
      }

      if (rangesWithParents.isNotEmpty()) {
        // All ranges are folded into at most one transferable value.
        val data = collectTransferableData(rangesWithParents) ?: return emptyList()
        return listOf(data)
      }
    } catch (e: ProcessCanceledException) {
      // Cancellation is rethrown so it propagates. Any other failure is logged and the copy
      // contributes nothing.
      throw e
    } catch (e: Exception) {
      LOGGER.error(e.message, e)
    }

    return ContainerUtil.emptyList()
  }

  final override fun extractTransferableData(content: Transferable): List<T> {
    if (!content.isDataFlavorSupported(getDataFlavor())) return ContainerUtil.emptyList()

    try {
      val data = content.getTransferData(getDataFlavor())
      // The payload under the subclass flavor may be one block or a list of blocks, and both are
      // cast unchecked. Any other payload, or a read failure, defers to the superclass.
      if (data is TextBlockTransferableData) return listOf(data) as List<T>
      if (data is List<*>) return data as List<T>
    } catch (e: Exception) {
      // ignore and fallback to super calls
    }

    return super.extractTransferableData(content)
  }

  final override fun processTransferableData(
    project: Project,
    editor: Editor,
    bounds: RangeMarker,
    caretOffset: Int,
    indented: Ref<in Boolean>,
    values: List<T>
  ) {
    if (values.isNullOrEmpty()) {
      return
    }

    if (DumbService.getInstance(project).isDumb) {
      return
    }

    val document = editor.document
    val documentManager = PsiDocumentManager.getInstance(project)
    val psiFile = documentManager.getPsiFile(document) ?: return
    // Committing first makes the PSI include the pasted text before the caret context is looked
    // up.
    documentManager.commitDocument(document)
    val pasteContext = getContextElementOrFile(psiFile, caretOffset)
    if (!checkFile(psiFile) || !isAcceptablePasteContext(pasteContext)) return
    val pasteContextLanguage = DialectDetector.languageOfElement(pasteContext)
    // All documents are committed before the export scope is computed, so that it can rely on
    // up-to-date PSI beyond this file.
    documentManager.commitAllDocuments()
    val exportScope = getExportScope(psiFile, caretOffset) ?: return
    processTransferableData(values, exportScope, pasteContext, pasteContextLanguage)
  }

  /**
   * By default, content is unsupported when the parent is a file or embedded content and any
   * direct child overlapping the range is an import declaration or import/export part. For
   * example, a selection running from an import line into a function body has the file as its
   * parent and overlaps the import, so the copy is skipped.
   */
  protected open fun hasUnsupportedContentInCopyContext(parent: PsiElement, textRange: TextRange): Boolean {
    return ((parent is JSFile || parent is JSEmbeddedContent)
           && (parent as JSExecutionScope).getChildren().any {
             c -> c.getTextRange().intersects(textRange) && (c is ES6ImportDeclaration || c is ES6ImportExportDeclarationPart)
    })
  }
}
