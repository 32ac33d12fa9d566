// Stand-in for the IDE platform's WebTypesEmbeddedDefinitionsLoader: the web-types that plug-ins embed, one scope
// per project. No plug-in here embeds any, so the scope is empty.
package com.intellij.webSymbols.webTypes

import com.intellij.model.Pointer
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
class WebTypesEmbeddedDefinitionsLoader {
  private val scope = object : WebTypesScopeBase() {
    override fun createPointer(): Pointer<WebTypesScopeBase> = Pointer.hardPointer(this)
  }

  companion object {
    fun getDefaultWebTypesScope(project: Project): WebTypesScopeBase = project.service<WebTypesEmbeddedDefinitionsLoader>().scope
  }
}
