package com.intellij.lang.typescript.compiler.languageService.protocol.commands.response

/**
 * What a compile wrote, and the diagnostics of its files.
 */
class EmitResult(val diagnostics: Array<TypeScriptDiagnosticsResponse.FileDiagnostics>?)
