/*
 * A command that sends a file location under the "ideEnsureFileAndProjectOpenedCommand" name
 * without waiting for a reply.
 */
package com.intellij.lang.typescript.compiler.languageService.protocol.commands

class TypeScriptEnsureFileAndProjectOpened(args: TypeScriptFileLocationRequestArgs) :
  TypeScriptCommandWithArguments<TypeScriptFileLocationRequestArgs>(
    "ideEnsureFileAndProjectOpenedCommand", args) {

  override val isResponseExpected: Boolean
    get() = false
}
