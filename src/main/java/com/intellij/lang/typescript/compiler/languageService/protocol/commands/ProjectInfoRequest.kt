package com.intellij.lang.typescript.compiler.languageService.protocol.commands

/**
 * Asks for the project of a file.
 */
class ProjectInfoRequest(args: ProjectInfoRequestArgs) : TypeScriptCommandWithArguments<ProjectInfoRequestArgs>("projectInfo", args)
