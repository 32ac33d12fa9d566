/*
 * Turns plain type or statement text into HTML for tooltips and wraps fragments in code tags.
 * highlightTypeOrStmt returns text that matches SKIP_HTML_HIGHLIGHT_PATTERN as it is. Other text
 * is first parsed as a type, reformatted with tooltip code-style settings and highlighted as the
 * annotation of a fake declaration. If that fails it is parsed as JavaScript content, and if both
 * fail it becomes escaped lines joined by <br>. Each PSI step runs in its own read action, and a
 * disposed project makes that step return null, which ends highlighting.
 */
package com.intellij.lang.javascript.documentation

import com.intellij.application.options.CodeStyle
import com.intellij.lang.Language
import com.intellij.lang.documentation.QuickDocHighlightingHelper
import com.intellij.lang.javascript.JavascriptLanguage
import com.intellij.lang.javascript.psi.impl.JSChangeUtil
import com.intellij.lang.javascript.refactoring.FormatFixer
import com.intellij.lang.javascript.validation.JSTooltipWithHtmlHighlighter
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.application
import com.intellij.xml.util.XmlStringUtil

/**
 * Holds only the project, which is used for PSI creation, services and lexer highlighting; no
 * state is kept between calls.
 */
internal class JSTooltipWithHtmlHighlighterImpl(private val project: Project) : JSTooltipWithHtmlHighlighter {

  override fun highlightTypeOrStmt(typePlainText: String, wrapWithCodeTag: Boolean, wrapLimit: Int): String {
    val html = highlightImpl(typePlainText, wrapLimit)
    // Block wrapping uses the same wrapLimit: with wrapLimit 40, a 50-character type or any HTML
    // containing "<br" gets <pre><code>, otherwise inline <code>.
    return if (wrapWithCodeTag) wrapWithCodeTag(html, shouldWrapWithBlock(typePlainText, html, wrapLimit)) else html
  }

  override fun highlightName(name: String, element: PsiElement, wrapWithCodeTag: Boolean): String {
    val html = JSQuickNavigateBuilder.buildHtmlForName(element, name)
    // Names are always wrapped inline, never as a block.
    return if (wrapWithCodeTag) wrapWithCodeTag(html, false) else html
  }

  override fun applyAttributes(text: String, textAttributesKey: TextAttributesKey, wrapWithCodeTag: Boolean): String {
    val html = QuickDocHighlightingHelper.getStyledFragment(text, textAttributesKey)
    // No limit is passed here, so the default minCodeLengthToMultiline decides block wrapping.
    return if (wrapWithCodeTag) wrapWithCodeTag(html, shouldWrapWithBlock(text, html)) else html
  }

  override fun highlightWithLexer(text: String, language: Language, wrapWithCodeTag: Boolean): String {
    val html = QuickDocHighlightingHelper.getStyledCodeFragment(project, language, text)
    return if (wrapWithCodeTag) wrapWithCodeTag(html, shouldWrapWithBlock(text, html)) else html
  }

  override fun wrapWithCodeTag(text: String, isBlock: Boolean): String {
    return wrapToCodeTagsForTooltip(text, isBlock)
  }

  private fun highlightImpl(typePlainText: String, wrapLimit: Int): String {
    // Text matching the skip pattern is returned unchanged, without HTML escaping.
    return if (SKIP_HTML_HIGHLIGHT_PATTERN.matcher(typePlainText).matches()) {
      typePlainText
    }
    else
      doHighlight(project, typePlainText, wrapLimit) ?: simpleLinesFallback(typePlainText)
  }

  private fun doHighlight(project: Project, code: String, limit: Int): String? {
    // Runs the action under a read lock; returns null once the project is disposed
    fun <T> projectReadAction(action: () -> T): T? {
      if (project.isDisposed) return null

      return when {
        // On the dispatch thread the action is computed directly under a read lock; on other
        // threads the cancellable variant is used.
        application.isDispatchThread -> ReadAction.compute<T, RuntimeException> { action() }
        else -> ReadAction.computeCancellable<T, RuntimeException> { action() }
      }
    }

    // Builds the element and reports whether its file contains parse errors
    fun buildPsiInReadActionWithErrorsChecked(builder: () -> PsiElement?): Pair<PsiElement?, Boolean> {
      return projectReadAction {
        val result = builder()
        // A null element counts as having errors, so a failed build is never highlighted; a
        // disposed project also yields (null, true).
        Pair(result, result?.containingFile?.let { PsiTreeUtil.hasErrorElements(it) } ?: true)
      } ?: Pair(null, true)
    }

    // try to parse the code as a type first, then as JS content
    val (typeElement, typeElementHasErrors) = buildPsiInReadActionWithErrorsChecked { JSChangeUtil.tryCreateTypeElement(code, project) }
    if (typeElement != null && !typeElementHasErrors) {
      // A smart pointer tracks the type element across the reformat below, and the element is read
      // back through it afterwards.
      val pointer = projectReadAction {
        SmartPointerManager.createPointer(typeElement)
      } ?: return null
      val file = projectReadAction {
        typeElement.containingFile
      } ?: return null
      val tooltipStyleSettings = project.getService(JSTooltipCachedCodeStyleSettingsService::class.java)
        .getTooltipSettings(code.length >= limit)
      projectReadAction {
        // The document is committed before formatting so the formatter works on PSI that matches
        // the text.
        file.viewProvider.document?.let { PsiDocumentManager.getInstance(project).commitDocument(it) }
        CodeStyle.runWithLocalSettings(project, tooltipStyleSettings) {
          FormatFixer.create(typeElement, FormatFixer.Mode.Reformat).fixFormat()
        }
      }

      val afterTypeElement = projectReadAction {
        pointer.element
      } ?: return null

      // the type is highlighted as the annotation of a fake variable declaration
      val TEXT_PREFIX = "let foo: "
      var FAKE_TEXT = projectReadAction {
        // The text of the element after reformatting; FAKE_TEXT covers the prefix plus the type.
        TEXT_PREFIX + afterTypeElement.text
      } ?: return null

      return projectReadAction {
        // Only the range from TEXT_PREFIX.length to the end is highlighted, so the prefix gives
        // the type its context but is left out of the result; for "string" the range is 9 to 15.
        JSHtmlHighlightingUtil.tryGetHtmlHighlighting(
          afterTypeElement, FAKE_TEXT, null, TEXT_PREFIX.length, FAKE_TEXT.length)
      }?.toString()
    }
    // Reached when the type parse fails or has errors; the code is then tried as JavaScript
    // content and highlighted by the lexer-based quick-doc helper.
    val (jsElement, jsElementHasErrors) = buildPsiInReadActionWithErrorsChecked { JSChangeUtil.createJSContentFromText(project, code, null) }
    if (jsElement != null && !jsElementHasErrors) {
      val fakeText = jsElement.text
      return projectReadAction {
        QuickDocHighlightingHelper.getStyledCodeFragment(project, JavascriptLanguage.INSTANCE, fakeText)
      }?.toString()
    }

    // A null result makes highlightImpl use simpleLinesFallback.
    return null
  }

  private fun shouldWrapWithBlock(originalCode: String, htmlCode: String, limit: Int = JSTooltipWithHtmlHighlighter.minCodeLengthToMultiline): Boolean {
    // Either condition forces a block: source text longer than the limit, or HTML that already
    // contains line breaks.
    return originalCode.length > limit || htmlCode.contains("<br")
  }

  private fun wrapToCodeTagsForTooltip(codeInnerHtml: String, isBlock: Boolean): String {
    return if (isBlock) "<pre><code>$codeInnerHtml</code></pre>" else "<code>$codeInnerHtml</code>"
  }

  private fun simpleLinesFallback(fullErrorText: String): String {
    // The text is XML-escaped before splitting so markup in it shows literally; trailing empty
    // lines are dropped.
    val lines = XmlStringUtil.escapeString(fullErrorText)!!.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
    // Lines are rejoined with <br>, so "a\n  b" becomes "a<br>&nbsp;&nbsp;b".
    return StringUtil.join(lines, {
      val trimmed: String = StringUtil.trimLeading(it)
      val wsCount = it.length - trimmed.length
      // Leading whitespace becomes one &nbsp; per character, so two spaces give "&nbsp;&nbsp;".
      StringUtil.repeat("&nbsp;", wsCount) + trimmed
    }, "<br>")
  }
}
