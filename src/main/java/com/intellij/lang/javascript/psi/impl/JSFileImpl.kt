/*
 * A file counts as a CommonJS module when a breadth-first walk of its tree finds a require call or
 * an exports reference and no ES6 import or export.
 */
package com.intellij.lang.javascript.psi.impl

import com.intellij.extapi.psi.PsiFileBase
import com.intellij.lang.ASTNode
import com.intellij.lang.Language
import com.intellij.lang.ecmascript6.ES6StubElementTypes
import com.intellij.lang.javascript.JSElementTypes
import com.intellij.lang.javascript.JSStubElementTypes
import com.intellij.lang.javascript.psi.JSFile
import com.intellij.psi.FileViewProvider

/**
 * The PSI of a JavaScript or TypeScript file.
 */
class JSFileImpl(viewProvider: FileViewProvider, language: Language) : PsiFileBase(viewProvider, language), JSFile {
  override fun isCommonJSModule(): Boolean {
    // Each level holds all children of the previous level, and the walk stops at an empty level;
    // flattened, the nodes come root first, then level by level.
    val nodes = generateSequence(listOf<ASTNode>(node)) { level -> level.flatMap { it.getChildren(null).asList() }.ifEmpty { null } }.flatten()
    var commonJS = false
    for (node in nodes) {
      when (node.elementType) {
        // Any ES6 import or export ends the walk with false, even after a require has been seen.
        ES6StubElementTypes.IMPORT_DECLARATION, ES6StubElementTypes.EXPORT_DECLARATION, ES6StubElementTypes.EXPORT_DEFAULT_ASSIGNMENT -> return false
        JSStubElementTypes.CALL_EXPRESSION -> commonJS = commonJS || node.firstChildNode?.text == "require"
        JSElementTypes.REFERENCE_EXPRESSION -> commonJS = commonJS || node.text == "module.exports" || node.text.startsWith("exports.")
      }
    }
    return commonJS
  }
}
