package com.intellij.lang.typescript.compiler.languageService

import com.intellij.lang.javascript.JavaScriptSupportLoader
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptCompletionResponse
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptSignatureHelpResponse
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileFactory

object TypeScriptLanguageServiceResponseParser {
  /**
   * The signatures of a signature help answer as function declarations, parsed in a TypeScript file of their own:
   * "f<T>(" "a: T" ", " "b?: number" "): T" becomes declare function f<T>(a: T, b?: number): T.
   */
  @JvmStatic
  fun parseFunctions(response: TypeScriptSignatureHelpResponse, context: PsiFile): List<TypeScriptFunction> {
    // One declaration line per signature; no items give empty text and an empty list. An empty
    // suffix becomes ")" so the declaration still closes.
    val text = response.items.orEmpty().joinToString("\n") { item ->
      val prefix = text(item.prefixDisplayParts)
      // The type parameters are cut from the end of the prefix: "f<T>(" gives "<T>", "f(" gives
      // none. The name is always "signature".
      val typeParameters = Regex("<.*>\\($").find(prefix)?.value?.dropLast(1) ?: ""
      "declare function signature$typeParameters(" + item.parameters.orEmpty().joinToString(", ") { text(it.displayParts) } +
      text(item.suffixDisplayParts).ifEmpty { ")" } + ";"
    }
    // A file of its own, made from the text only, so the context file gives just the project.
    val file = PsiFileFactory.getInstance(context.project).createFileFromText(JavaScriptSupportLoader.TYPESCRIPT, text)
    // Only top-level functions are taken, so the list can be shorter than the answer's items.
    return file.children.filterIsInstance<TypeScriptFunction>()
  }

  /**
   * Null parts give an empty string.
   */
  private fun text(parts: Array<TypeScriptCompletionResponse.SymbolDisplayPart>?): String = parts.orEmpty().joinToString("") { it.text }
}
