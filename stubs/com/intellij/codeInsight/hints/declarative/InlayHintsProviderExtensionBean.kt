// Stand-in for the IDE platform's InlayHintsProviderExtensionBean: a declarative inlay provider as plugin.xml
// registers it (codeInsight.declarativeInlayProvider), with the options of its <option> tags.
package com.intellij.codeInsight.hints.declarative

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.serviceContainer.ExtensionBean

class InlayHintsProviderExtensionBean(bean: ExtensionBean) {
  val language: String? = bean.attributes["language"]
  val providerId: String? = bean.attributes["providerId"]
  val isEnabledByDefault: Boolean = bean.attributes["isEnabledByDefault"].toBoolean()
  val options: List<InlayProviderOption> = bean.children.map { InlayProviderOption(it.attributes["optionId"], it.attributes["enabledByDefault"].toBoolean()) }

  /** The provider, made once from the class the tag names. */
  val instance: InlayHintsProvider by lazy {
    (ApplicationManager.getApplication() as ApplicationImpl).instantiate(Class.forName(bean.implementationClass!!)) as InlayHintsProvider
  }

  companion object {
    private val EP = ExtensionPointName<InlayHintsProviderExtensionBean>("com.intellij.codeInsight.declarativeInlayProvider")

    fun getEP(): ExtensionPointName<InlayHintsProviderExtensionBean> = EP
  }
}

class InlayProviderOption(val optionId: String?, val enabledByDefault: Boolean)
