package com.intellij.lang.javascript.documentation

import com.intellij.lang.javascript.formatter.JSCodeStyleSettings
import com.intellij.openapi.components.Service
import com.intellij.psi.codeStyle.CodeStyleSettings

/** The code style of code in tooltips: members of object types on lines of their own when the code is long. */
@Service(Service.Level.PROJECT)
class JSTooltipCachedCodeStyleSettingsService {
  /**
   * Index 0 keeps object types on one line and index 1 wraps them; both are made once, with the
   * service.
   */
  private val settings = listOf(false, true).map { wrap ->
    CodeStyleSettings().also { it.getCustomSettings(JSCodeStyleSettings::class.java).OBJECT_TYPES_WRAP = wrap }
  }

  fun getTooltipSettings(multiline: Boolean): CodeStyleSettings = settings[if (multiline) 1 else 0]
}
