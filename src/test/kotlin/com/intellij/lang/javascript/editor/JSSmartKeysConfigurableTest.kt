/*
 * Drives the JavaScript smart keys settings page. The page's six check boxes are read from its
 * component, and reset loads the editor options into them. Clearing boxes marks the page modified,
 * and apply writes the boxes to JSEditorOptions. A later reset reads a changed option back into
 * its box. The assertions show that box 1 holds TEMPLATE_STRING_ON_COMPLETION and box 5 holds
 * ESCAPE_DOC_ON_COPY_PASTE.
 */
package com.intellij.lang.javascript.editor

import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.options.SearchableConfigurable
import host.descendants
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.JCheckBox

class JSSmartKeysConfigurableTest {
  private val application = ApplicationImpl.start(true)

  @Test
  fun `toggling an option and applying changes the editor options`() {
    // single() requires exactly one page at the extension point.
    val page = application.getExtensions("com.intellij.editorSmartKeysConfigurable").single() as SearchableConfigurable
    val boxes = page.createComponent().descendants<JCheckBox>()
    // reset runs after the component is created, so the boxes show the current options before
    // isModified is checked.
    page.reset()
    assertEquals(6, boxes.size)
    assertFalse(page.isModified)
    boxes[1].isSelected = false
    boxes[5].isSelected = false
    assertTrue(page.isModified)
    page.apply()
    val options = JSEditorOptions.getInstance()
    assertFalse(options.TEMPLATE_STRING_ON_COMPLETION)
    assertFalse(options.ESCAPE_DOC_ON_COPY_PASTE)
    // The other three options stay true, so apply changed only the two cleared boxes.
    assertTrue(options.TEMPLATE_STRING_ON_TYPING && options.ESCAPE_ON_COPY_PASTE && options.CONVERT_HTML_TO_JSX)
    // The option is changed directly. The next reset shows it in box 5, and the page then counts
    // as unmodified.
    options.ESCAPE_DOC_ON_COPY_PASTE = true
    page.reset()
    assertTrue(boxes[5].isSelected)
    assertFalse(page.isModified)
  }
}
