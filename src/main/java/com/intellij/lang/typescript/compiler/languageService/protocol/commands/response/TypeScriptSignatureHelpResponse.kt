package com.intellij.lang.typescript.compiler.languageService.protocol.commands.response

/**
 * The signatures of the call at a position, and which of them and which argument are current.
 */
class TypeScriptSignatureHelpResponse(val items: Array<SignatureHelpItem>?, val selectedItemIndex: Int, val argumentIndex: Int) {
  /**
   * selectedItemIndex picks one of items, and argumentIndex picks the current parameter in it.
   */
  class SignatureHelpItem(val prefixDisplayParts: Array<TypeScriptCompletionResponse.SymbolDisplayPart>?,
                          val suffixDisplayParts: Array<TypeScriptCompletionResponse.SymbolDisplayPart>?,
                          val parameters: Array<SignatureHelpParameter>?)

  class SignatureHelpParameter(val name: String, val displayParts: Array<TypeScriptCompletionResponse.SymbolDisplayPart>?,
                               val isOptional: Boolean)
}
