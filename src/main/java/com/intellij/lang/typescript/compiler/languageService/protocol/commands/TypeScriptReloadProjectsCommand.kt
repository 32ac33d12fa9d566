package com.intellij.lang.typescript.compiler.languageService.protocol.commands

/**
 * Makes the service load the projects again, all of them or the one of the given config.
 */
class TypeScriptReloadProjectsCommand @JvmOverloads constructor(args: TypeScriptFileWithConfigArgs = TypeScriptFileWithConfigArgs())
  : TypeScriptCommandWithArguments<TypeScriptFileWithConfigArgs>("reloadProjects", false, args)
