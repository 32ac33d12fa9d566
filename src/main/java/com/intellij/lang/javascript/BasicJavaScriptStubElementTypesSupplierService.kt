/*
 * Contract for the service that hands out the provider used to resolve stub element types.
 */
package com.intellij.lang.javascript

interface BasicJavaScriptStubElementTypesSupplierService {
  fun get(): JavaScriptStubElementTypeProvider
}
