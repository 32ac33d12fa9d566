/*
 * Shows the implicit value of TypeScript enum members that have no initializer as an inline hint
 * after the member name, such as " = 2". When the project's service reports the file as supported,
 * a collector that emits nothing is used, so only the toggle suggestion remains. Otherwise a
 * per-element collector computes the value from the PSI. Each hint carries a smart pointer to the
 * field and the value text as payloads under the companion's keys. Numbers take the format of the
 * nearest earlier member that has an explicit initializer.
 */
package com.intellij.lang.typescript.editing

import com.intellij.codeInsight.hints.declarative.HintFontSize
import com.intellij.codeInsight.hints.declarative.HintFormat
import com.intellij.codeInsight.hints.declarative.HintMarginPadding
import com.intellij.codeInsight.hints.declarative.InlayHintsCollector
import com.intellij.codeInsight.hints.declarative.InlayHintsProvider
import com.intellij.codeInsight.hints.declarative.InlayPayload
import com.intellij.codeInsight.hints.declarative.InlayTreeSink
import com.intellij.codeInsight.hints.declarative.InlineInlayPosition
import com.intellij.codeInsight.hints.declarative.OwnBypassCollector
import com.intellij.codeInsight.hints.declarative.PsiPointerInlayActionPayload
import com.intellij.codeInsight.hints.declarative.SharedBypassCollector
import com.intellij.codeInsight.hints.declarative.StringInlayActionPayload
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField
import com.intellij.lang.typescript.intentions.TypeScriptAddExplicitEnumValuesIntention
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.ArrayUtil
import org.jetbrains.annotations.ApiStatus

internal class TypeScriptDeclarativeEnumValuesInlayProvider : InlayHintsProvider {
  override fun createCollector(file: PsiFile, editor: Editor): InlayHintsCollector {
    // The collector kind is chosen each time a collector is created for a file.
    val isSupportedByLS = file.project.getService(TypeScriptInlayHintsSupportedService::class.java).isSupported(file)
    return if (isSupportedByLS) OnlyToggleIntentionsCollector() else Collector()
  }

  private class Collector : SharedBypassCollector {
    override fun collectFromElement(element: PsiElement, sink: InlayTreeSink) {
      if (element !is TypeScriptEnumField) return
      // Members with an explicit initializer already show their value, so they get no hint.
      if (element.initializer != null) return

      // A numeric constant is converted with toInt(), so any fraction is dropped, and then
      // formatted in the neighbour's format. A non-numeric constant uses its string form. If both
      // are null, no hint is added.
      val constantPresentation = getNumberFormat(element).let {
        val constantValue = element.constantValue

        constantValue.numericValue?.let { number ->
          TypeScriptAddExplicitEnumValuesIntention.formatNumber(number.toInt(), it)
        }
        ?: constantValue.asString
      }
      if (constantPresentation == null) return

      val nameIdentifier = element.nameIdentifier
      if (nameIdentifier == null) return

      // A smart pointer lets actions on the hint find the field again after the PSI changes.
      val fieldPointer = SmartPointerManager.createPointer(element)
      val nameRange = nameIdentifier.textRange
      // The hint is placed at the end of the name; true ties it to the text before that offset,
      // the name itself.
      val position = InlineInlayPosition(nameRange.endOffset, true)
      sink.addPresentation(position, listOf(
        InlayPayload(ENUM_FIELD_PSI_PAYLOAD, PsiPointerInlayActionPayload(fieldPointer)),
        InlayPayload(ENUM_ENTRY_TEXT_PAYLOAD, StringInlayActionPayload(constantPresentation)),
      ), hintFormat = hintFormat) {
        text(" = ")
        text(constantPresentation)
      }
    }

    /**
     * One format is shared by every hint from this collector: a slightly smaller font with margin
     * and reduced padding.
     */
    private val hintFormat = HintFormat.getDefault()
      .withFontSize(HintFontSize.ABitSmallerThanInEditor)
      .withHorizontalMargin(HintMarginPadding.MarginAndSmallerPadding)

    // Takes the format of the nearest preceding field that has an explicit initializer
    private fun getNumberFormat(element: TypeScriptEnumField): TypeScriptAddExplicitEnumValuesIntention.NumberFormat {
      // Dec is kept when the field has no owner, is first, is not found, or no earlier field has
      // an initializer. Example: for A = 0x10, B, C, both B and C scan back to A and take its
      // format.
      var defaultFormat: TypeScriptAddExplicitEnumValuesIntention.NumberFormat =
        TypeScriptAddExplicitEnumValuesIntention.NumberFormat.Dec
      val enum = element.getOwner()
      if (enum != null) {
        val fields = enum.getFields()
        val index = ArrayUtil.indexOf(fields, element)
        // An index of 0 means the first field and -1 means not found; both skip the backward scan.
        if (index > 0) {
          for (i in index - 1 downTo 0) {
            val initializer = fields[i].getInitializer()
            if (initializer != null) {
              defaultFormat = TypeScriptAddExplicitEnumValuesIntention.getNumberFormat(initializer)
              break
            }
          }
        }
      }
      return defaultFormat
    }
  }

  /**
   * Used when the service supports the file: it collects nothing itself but still lets the editor
   * offer to toggle the hints.
   */
  @ApiStatus.Internal
  class OnlyToggleIntentionsCollector : OwnBypassCollector {
    override fun collectHintsForFile(file: PsiFile, sink: InlayTreeSink) {}

    /**
     * Toggling is offered only when the caret is inside an enum field without an initializer, the
     * case the other collector would annotate.
     */
    override fun shouldSuggestToggling(project: Project, editor: Editor, file: PsiFile): Boolean {
      val element = file.findElementAt(editor.caretModel.offset) ?: return false
      val enumField = PsiTreeUtil.getParentOfType(element, TypeScriptEnumField::class.java) ?: return false
      return enumField.initializer == null
    }
  }

  /**
   * PROVIDER_ID is also read in GetInlayHintsPreferences to find this provider's enabled state;
   * the two payload keys label the data attached to each hint.
   */
  companion object {
    const val PROVIDER_ID: String = "ts.enum.hints"
    const val ENUM_FIELD_PSI_PAYLOAD = "ts.enum.psi.payload"
    const val ENUM_ENTRY_TEXT_PAYLOAD = "ts.enum.text.payload"
  }
}
