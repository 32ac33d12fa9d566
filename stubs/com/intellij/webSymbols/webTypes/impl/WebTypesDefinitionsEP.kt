// Stand-in for the IDE platform's WebTypesDefinitionsEP: web-types files that plug-ins embed.
package com.intellij.webSymbols.webTypes.impl

import com.intellij.openapi.extensions.ExtensionPointName

class WebTypesDefinitionsEP {
  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<WebTypesDefinitionsEP> = ExtensionPointName("com.intellij.webTypes")
  }
}
