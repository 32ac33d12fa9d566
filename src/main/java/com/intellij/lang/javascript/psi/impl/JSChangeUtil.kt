package com.intellij.lang.javascript.psi.impl

import com.intellij.lang.javascript.DialectOptionHolder
import com.intellij.lang.javascript.JSTokenTypes
import com.intellij.lang.javascript.psi.JSVarStatement
import com.intellij.lang.javascript.psi.JSVariable
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.testFramework.LightVirtualFile

/** PSI made from text in files of their own, with a document, so that it can be changed. */
object JSChangeUtil {
  /**
   * The name's extension picks the language, so "type.ts" parses as TypeScript; findFile may give
   * null, which callers pass on.
   */
  private fun file(project: Project, name: String, text: String): PsiFile? = PsiManager.getInstance(project).findFile(LightVirtualFile(name, text))

  /** The TypeScript type the whole text is, as the type of `let foo: `; null when it is no type. */
  @JvmStatic
  fun tryCreateTypeElement(text: String, project: Project): TypeScriptType? {
    // The text goes after `let foo: ` so the parser reads it as a type annotation.
    val file = file(project, "type.ts", "let foo: $text") ?: return null
    val variable = PsiTreeUtil.getChildOfType(PsiTreeUtil.getChildOfType(file, JSVarStatement::class.java), JSVariable::class.java)
    // The type must reach the end of the file: for `string; x` the type ends before ";", so the
    // result is null.
    return TypeScriptTypeParser.typeAfter(variable, JSTokenTypes.COLON)?.takeIf { it.textRange.endOffset == file.textLength }
  }

  /** A JavaScript file with the text; TypeScript when the dialect says so. */
  @JvmStatic
  fun createJSContentFromText(project: Project, text: String, dialect: DialectOptionHolder?): PsiElement? =
    file(project, if (dialect?.isTypeScript == true) "content.ts" else "content.js", text)
}
