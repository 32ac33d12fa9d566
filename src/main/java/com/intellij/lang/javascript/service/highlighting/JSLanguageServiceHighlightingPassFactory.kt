/*
 * Creates and registers highlighting passes that connect a JavaScript language service to JS and
 * XML files. Subclasses supply the service lookup and the service name. Each created pass receives
 * the service, which may be null, and a pass with a null service clears the file's highlights.
 */
package com.intellij.lang.javascript.service.highlighting

import com.intellij.codeHighlighting.TextEditorHighlightingPass
import com.intellij.codeHighlighting.TextEditorHighlightingPassFactory
import com.intellij.codeHighlighting.TextEditorHighlightingPassRegistrar
import com.intellij.lang.javascript.psi.JSFile
import com.intellij.lang.javascript.service.JSLanguageService
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.registry.Registry
import com.intellij.psi.PsiFile
import com.intellij.psi.xml.XmlFile
import kotlin.jvm.JvmStatic

abstract class JSLanguageServiceHighlightingPassFactory : Disposable, TextEditorHighlightingPassFactory {
  companion object {
    /**
     * Unless geterr is enabled, the pass runs after the pass with id 4.
     */
    @JvmStatic
    fun registerHighlightingPassFactory(
      registrar: TextEditorHighlightingPassRegistrar,
      factory: JSLanguageServiceHighlightingPassFactory,
    ) {
      // A null array sets no ordering constraint, so the pass is not made to wait for any other
      // pass.
      val runAfterCompletionOf = if (Registry.`is`("typescript.service.geterr.enabled")) null else (intArrayOf(4))
      registrar.registerTextEditorHighlightingPass(factory, runAfterCompletionOf, null, true, -1)
    }
  }

  /**
   * This delegates to the document-based overload, so callers that only have a document get the
   * same pass.
   */
  override fun createHighlightingPass(file: PsiFile, editor: Editor): TextEditorHighlightingPass? {
    return createHighlightingPass(file, editor.document)
  }

  fun createHighlightingPass(file: PsiFile, document: Document): TextEditorHighlightingPass? {
    // Returning null means no pass is created for other file types.
    if (!isAcceptablePsiFile(file)) {
      return null
    }
    val service = getService(file)
    val project = file.project
    return JSLanguageServiceHighlightingPass(project, service, file, document, serviceName)
  }

  protected abstract fun getService(file: PsiFile): JSLanguageService?

  protected fun isAcceptablePsiFile(file: PsiFile): Boolean {
    return file is JSFile || file is XmlFile
  }

  protected abstract val serviceName: String

  /**
   * The empty dispose means there is no cleanup to do.
   */
  override fun dispose() {}
}
