package com.intellij.lang.typescript.compiler.languageService.protocol.commands

/**
 * Sets the compiler options of the files no tsconfig takes.
 */
class SetCompilerOptionsForInferredProjectsRequest(args: SetCompilerOptionsForInferredProjectsArgs)
  : TypeScriptCommandWithArguments<SetCompilerOptionsForInferredProjectsArgs>("compilerOptionsForInferredProjects", args)
