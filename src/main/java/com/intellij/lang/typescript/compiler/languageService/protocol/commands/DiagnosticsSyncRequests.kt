/*
 * Sends a synchronous request for one kind of diagnostics of a file, with the tsconfig path as
 * projectFileName. The three subclasses differ only in their command name, and all are cacheable
 * commands.
 */
package com.intellij.lang.typescript.compiler.languageService.protocol.commands

import com.intellij.lang.javascript.service.JSLanguageServiceCacheableCommand
import com.intellij.lang.javascript.service.protocol.LocalFilePath

/**
 * Asks for one kind of diagnostics of a file, in the answer.
 */
abstract class DiagnosticsSyncRequest(command: String, path: String, projectFileName: String?)
  : TypeScriptCommandWithArguments<TypeScriptFileWithConfigArgs>(command, TypeScriptFileWithConfigArgs(path).also {
  it.projectFileName = LocalFilePath.create(projectFileName)
}), JSLanguageServiceCacheableCommand

/**
 * Syntactic, semantic and suggestion diagnostics each need a request of their own.
 */
class SemanticDiagnosticsSyncRequest(path: String, projectFileName: String?)
  : DiagnosticsSyncRequest("semanticDiagnosticsSync", path, projectFileName)

class SyntacticDiagnosticsSyncRequest(path: String, projectFileName: String?)
  : DiagnosticsSyncRequest("syntacticDiagnosticsSync", path, projectFileName)

class SuggestionDiagnosticsSyncRequest(path: String, projectFileName: String?)
  : DiagnosticsSyncRequest("suggestionDiagnosticsSync", path, projectFileName)
