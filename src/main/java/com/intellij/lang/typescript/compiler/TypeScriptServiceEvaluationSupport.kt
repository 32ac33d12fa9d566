/*
 * Declares type evaluation backed by the TypeScript service: getElementType and getSymbolType
 * return a JSType or null, while loadTypeProperties and dropCaches return nothing.
 */
package com.intellij.lang.typescript.compiler

import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.typescript.tsc.gen.Symbol
import com.intellij.lang.typescript.tsc.gen.Type
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
@ApiStatus.Experimental
interface TypeScriptServiceEvaluationSupport {

  fun getElementType(element: PsiElement, virtualFile: VirtualFile, projectFileName: String?): JSType?

  fun getSymbolType(symbol: Symbol): JSType?

  fun loadTypeProperties(type: Type)

  fun dropCaches()

}
