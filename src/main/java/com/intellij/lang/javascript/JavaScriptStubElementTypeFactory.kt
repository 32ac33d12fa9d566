/*
 * Looks up JavaScript stub element types by name through one provider, taken from an application
 * service; a name the provider returns null for raises IllegalStateException.
 */
package com.intellij.lang.javascript

import com.intellij.openapi.application.ApplicationManager
import com.intellij.psi.tree.IElementType

object JavaScriptStubElementTypeFactory {
  /**
   * Resolved on the first lookup, then reused for every later call.
   */
  private val elementTypeProvider: JavaScriptStubElementTypeProvider by lazy {
    ApplicationManager.getApplication().getService(BasicJavaScriptStubElementTypesSupplierService::class.java).get()
  }

  fun getElementType(name: String): IElementType {
    val type = elementTypeProvider.get(name)
    check(type != null) { "Unknown element type: $name" }
    return type
  }
}
