package com.intellij.lang.typescript.compiler.languageService.protocol.commands

/**
 * Asks for the service status: its version, and whether it compiles a whole project in one request.
 */
class StatusCommand : TypeScriptCommandWithArguments<TypeScriptNoArguments>("status", TypeScriptNoArguments)
