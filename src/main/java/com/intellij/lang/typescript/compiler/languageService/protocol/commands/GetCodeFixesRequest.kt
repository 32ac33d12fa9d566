package com.intellij.lang.typescript.compiler.languageService.protocol.commands

/**
 * Asks for the error codes the service has fixes for.
 */
class GetCodeFixesRequest : TypeScriptCommandWithArguments<TypeScriptNoArguments>("getSupportedCodeFixes", TypeScriptNoArguments)
