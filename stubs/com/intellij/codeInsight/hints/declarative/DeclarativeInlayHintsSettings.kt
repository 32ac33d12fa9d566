// Stand-in for the IDE platform's DeclarativeInlayHintsSettings: what the user turned on or off, per provider
// and per option of a provider; null where the user set nothing.
package com.intellij.codeInsight.hints.declarative

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import java.util.concurrent.ConcurrentHashMap

@Service(Service.Level.APP)
class DeclarativeInlayHintsSettings {
  private val providers = ConcurrentHashMap<String, Boolean>()
  private val options = ConcurrentHashMap<Pair<String, String>, Boolean>()

  fun isProviderEnabled(providerId: String): Boolean? = providers[providerId]

  fun setProviderEnabled(providerId: String, isEnabled: Boolean) {
    providers[providerId] = isEnabled
  }

  fun isOptionEnabled(optionId: String, providerId: String): Boolean? = options[optionId to providerId]

  fun setOptionEnabled(optionId: String, providerId: String, isEnabled: Boolean) {
    options[optionId to providerId] = isEnabled
  }

  companion object {
    fun getInstance(): DeclarativeInlayHintsSettings = ApplicationManager.getApplication().getService(DeclarativeInlayHintsSettings::class.java)
  }
}
