package com.intellij.lang.typescript.compiler.languageService.protocol.commands

/**
 * The preferences of the service that the IDE sets, here those of its inlay hints.
 */
data class UserPreferences(
  var includeInlayParameterNameHints: String? = null,
  var includeInlayParameterNameHintsWhenArgumentMatchesName: Boolean? = null,
  var includeInlayFunctionParameterTypeHints: Boolean? = null,
  var includeInlayVariableTypeHints: Boolean? = null,
  var includeInlayVariableTypeHintsWhenTypeMatchesName: Boolean? = null,
  var includeInlayPropertyDeclarationTypeHints: Boolean? = null,
  var includeInlayFunctionLikeReturnTypeHints: Boolean? = null,
  var includeInlayEnumMemberValueHints: Boolean? = null,
  var interactiveInlayHints: Boolean? = null,
)
