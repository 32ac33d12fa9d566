// Stand-in for the IDE platform's InlayHintsSettings: whether inlay hints are shown at all.
package com.intellij.codeInsight.hints

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service

@Service(Service.Level.APP)
class InlayHintsSettings {
  @Volatile
  private var enabledGlobally = true

  fun hintsEnabledGlobally(): Boolean = enabledGlobally

  fun setEnabledGlobally(enabled: Boolean) {
    enabledGlobally = enabled
  }

  companion object {
    fun instance(): InlayHintsSettings = ApplicationManager.getApplication().getService(InlayHintsSettings::class.java)
  }
}
