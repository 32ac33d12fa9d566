package com.intellij.lang.typescript.compiler.languageService.protocol.commands

/**
 * Makes the services forget what they compiled: those of the config [compilerId], or all when it is null.
 */
class TypeScriptServiceCommandClean(val compilerId: String?)
