// Stand-in for the IDE platform's InlayHintsSettings: whether inlay hints are shown at all; the host has no switch
// to turn them off.
package com.intellij.codeInsight.hints

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service

@Service(Service.Level.APP)
class InlayHintsSettings {
  fun hintsEnabledGlobally(): Boolean = true

  companion object {
    fun instance(): InlayHintsSettings = ApplicationManager.getApplication().getService(InlayHintsSettings::class.java)
  }
}
