package com.intellij.lang.typescript.compiler.languageService.protocol.commands

/**
 * Closes the project that [TypeScriptOpenExternalProjectRequest] opened.
 */
class TypeScriptCloseExternalProjectRequest(projectFileName: String)
  : TypeScriptCommandWithArguments<TypeScriptOpenExternalProjectRequest.Args>("closeExternalProject", false,
                                                                            TypeScriptOpenExternalProjectRequest.Args(projectFileName))
