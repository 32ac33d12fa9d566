/*
 * Builds the inlay-hint preferences handed to the TypeScript compiler service from the IDE's
 * declarative hint settings. Each flag first asks the settings, and a non-null answer wins. A null
 * answer falls back to the registered provider's default. If that provider or option is not
 * registered, the flag is false.
 */
package com.intellij.lang.typescript.editing

import com.intellij.codeInsight.hints.declarative.DeclarativeInlayHintsSettings
import com.intellij.codeInsight.hints.declarative.InlayHintsProviderExtensionBean
import com.intellij.lang.typescript.compiler.InlayHintsPreferences

internal fun getInlayHintsPreferences() = InlayHintsPreferences(
  parameterName = TypeScriptInlayParameterHintsProvider.NAMES_FOR_ALL_ARGS.get(),
  functionParameterType = isTypeHintOptionEnabled("parameters.in.parens") ||
                          isTypeHintOptionEnabled("non.paren.single.param"),
  variableType = isTypeHintOptionEnabled("variables.and.fields"),
  functionLikeReturnType = isTypeHintOptionEnabled("function.returns"),
  enumMemberValue = isEnumValuesProviderEnabled(),
)

internal fun isTypeHintOptionEnabled(optionId: String): Boolean {
  DeclarativeInlayHintsSettings.getInstance().isOptionEnabled(optionId, "ts.type.hints")?.let {
    return it
  }
  // Fallback: the enabledByDefault of the matching option in the registered provider.
  return typeHintsProvider?.options?.firstOrNull { it.optionId == optionId }?.enabledByDefault ?: false
}

/**
 * Top-level values are resolved once, when the file's class initializes, and are reused on every
 * call.
 */
private val typeHintsProvider = findProvider("ts.type.hints")
private val enumValuesProvider = findProvider(TypeScriptDeclarativeEnumValuesInlayProvider.PROVIDER_ID)

internal fun isEnumValuesProviderEnabled(): Boolean {
  DeclarativeInlayHintsSettings.getInstance().isProviderEnabled(TypeScriptDeclarativeEnumValuesInlayProvider.PROVIDER_ID)?.let {
    return it
  }
  return enumValuesProvider?.isEnabledByDefault ?: false
}

private fun findProvider(providerId: String): InlayHintsProviderExtensionBean? {
  return InlayHintsProviderExtensionBean.getEP().extensionList.firstOrNull {
    it.providerId == providerId
  }
}
