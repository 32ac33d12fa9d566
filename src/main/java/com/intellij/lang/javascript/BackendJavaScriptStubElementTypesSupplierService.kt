/*
 * Supplies a provider that looks up stub element types by name in JSStubElementTypes.TypeMap.
 */
package com.intellij.lang.javascript

class BackendJavaScriptStubElementTypesSupplierService : BasicJavaScriptStubElementTypesSupplierService {
  override fun get(): JavaScriptStubElementTypeProvider {
    return JavaScriptStubElementTypeProvider { name -> JSStubElementTypes.TypeMap[name] }
  }
}
