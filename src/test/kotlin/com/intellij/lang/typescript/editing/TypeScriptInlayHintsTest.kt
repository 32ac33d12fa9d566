/*
 * Checks that the IDE shows enum member values as inlay hints only while the TypeScript service is
 * off, and that the hint settings decide which hints are asked of the service. hints() runs the
 * declarative inlay pass and writes each inline hint into the file text in angle brackets, for
 * direct comparison.
 */
package com.intellij.lang.typescript.editing

import com.intellij.codeInsight.hints.declarative.DeclarativeInlayHintsSettings
import com.intellij.codeInsight.hints.declarative.InlineInlayPosition
import com.intellij.codeInsight.hints.declarative.impl.DeclarativeInlayHintsPass
import com.intellij.lang.javascript.JSTestProject
import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings
import com.intellij.openapi.fileEditor.FileEditorManager
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class TypeScriptInlayHintsTest {
  private val p = JSTestProject()

  @Test
  fun `S13 members without initializer show their value, in the number format of the member before, unless the service gives hints`() {
    val file = p.file("a.ts", "enum E { A, B = 5, C, D = 0x1F, F, G = -2, H }\nenum S { X = 'x', Y }")
    val editor = FileEditorManager.getInstance(p.project).openFile(file.virtualFile).editor
    fun hints(): String {
      // The inlays are inserted from the last one back, so inserting one does not shift the
      // offsets of those before it.
      DeclarativeInlayHintsPass(file, editor).collectAndApply()
      val text = StringBuilder(file.text)
      for (inlay in DeclarativeInlayHintsPass.getInlays(editor).asReversed()) text.insert((inlay.position as InlineInlayPosition).offset, "<${inlay.text}>")
      return text.toString()
    }
    // The service is on by default here, so the IDE's own provider adds nothing and the text comes
    // back unchanged.
    assertEquals(file.text, hints(), "the TypeScript service gives them")
    TypeScriptCompilerSettings.getSettings(p.project).setUseService(false)
    // Each member takes the previous value plus one in the previous member's format: A is 0, C
    // after 5 is 6, F after 0x1F is 0x20, and H after -2 is -1. The string enum's Y gets no hint.
    assertEquals("enum E { A< = 0>, B = 5, C< = 6>, D = 0x1F, F< = 0x20>, G = -2, H< = -1> }\nenum S { X = 'x', Y }", hints())
  }

  @Test
  fun `S8 the service is asked for the hints the settings turn on`() {
    // These settings and NAMES_FOR_ALL_ARGS hold for the whole application, which is why the test
    // sets them back at the end.
    val settings = DeclarativeInlayHintsSettings.getInstance()
    assertTrue(getInlayHintsPreferences().let { it.enumMemberValue && !it.variableType && !it.parameterName && it.anyEnabled },
               "enum values by the provider's default; type hints off without their provider")
    settings.setProviderEnabled(TypeScriptDeclarativeEnumValuesInlayProvider.PROVIDER_ID, false)
    // With the enum provider off and no type or name hints on, nothing is left to ask of the
    // service.
    assertFalse(getInlayHintsPreferences().anyEnabled)
    settings.setOptionEnabled("non.paren.single.param", "ts.type.hints", true)
    settings.setOptionEnabled("function.returns", "ts.type.hints", true)
    TypeScriptInlayParameterHintsProvider.NAMES_FOR_ALL_ARGS.set(true)
    val preferences = getInlayHintsPreferences()
    assertTrue(preferences.functionParameterType && preferences.functionLikeReturnType && preferences.parameterName)
    assertFalse(preferences.variableType || preferences.enumMemberValue)
    settings.setProviderEnabled(TypeScriptDeclarativeEnumValuesInlayProvider.PROVIDER_ID, true)
    settings.setOptionEnabled("non.paren.single.param", "ts.type.hints", false)
    settings.setOptionEnabled("function.returns", "ts.type.hints", false)
    TypeScriptInlayParameterHintsProvider.NAMES_FOR_ALL_ARGS.set(false)
  }
}
