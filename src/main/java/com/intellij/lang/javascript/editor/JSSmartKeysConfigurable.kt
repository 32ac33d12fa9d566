/*
 * Builds the JavaScript smart-keys settings page from checkboxes, each bound to a property of the
 * JSEditorOptions instance. BeanConfigurable reads and writes those bound properties.
 * SearchableConfigurable adds an id and a help topic for this page.
 */
package com.intellij.lang.javascript.editor

import com.intellij.lang.javascript.JavaScriptBundle
import com.intellij.openapi.options.BeanConfigurable
import com.intellij.openapi.options.SearchableConfigurable

class JSSmartKeysConfigurable : BeanConfigurable<JSEditorOptions>(JSEditorOptions.getInstance()), SearchableConfigurable {
  init {
    checkBox(JavaScriptBundle.message("automatically.replace.with.template.string.on.typing"), instance::TEMPLATE_STRING_ON_TYPING)
    checkBox(JavaScriptBundle.message("start.template.string.interpolation.on.typing"), instance::TEMPLATE_STRING_ON_COMPLETION)
    checkBox(JavaScriptBundle.message("escape.pasted.text"), instance::ESCAPE_ON_COPY_PASTE)
    checkBox(JavaScriptBundle.message("jsx.convert.html.attributes.to.jsx"), instance::CONVERT_HTML_TO_JSX)
    checkBox(JavaScriptBundle.message("jsx.convert.html.attributes.to.react"), instance::CONVERT_HTML_TO_REACT)

    checkBox(
      JavaScriptBundle.message("escape.jsdoc.copy.pasted.text"), instance::ESCAPE_DOC_ON_COPY_PASTE
    )
  }

  override fun getDisplayName(): String = JavaScriptBundle.message("configurable.JSSmartKeysConfigurable.display.name")

  /**
   * The settings framework uses this id to find and open this page.
   */
  override fun getId(): String = "editor.preferences.jsOptions"

  override fun getHelpTopic(): String = "reference.settings.editor.smart.keys.js"

}
