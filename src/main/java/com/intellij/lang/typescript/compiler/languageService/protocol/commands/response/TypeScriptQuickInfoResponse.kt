package com.intellij.lang.typescript.compiler.languageService.protocol.commands.response

/**
 * The quick info at a position: the declaration and its documentation.
 */
class TypeScriptQuickInfoResponse(val kind: String?, val displayString: String?, val documentation: String?)
