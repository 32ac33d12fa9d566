package com.intellij.lang.typescript.compiler.languageService.protocol.commands

/**
 * Sets the host and the preferences of the service.
 */
class ConfigureRequest(val args: ConfigureRequestArguments)
  : TypeScriptCommandWithArguments<ConfigureRequestArguments>("configure", args)
