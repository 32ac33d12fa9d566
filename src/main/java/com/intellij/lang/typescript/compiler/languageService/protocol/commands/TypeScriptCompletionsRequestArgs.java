package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

/**
 * Asks for the completion at a position.
 */
public class TypeScriptCompletionsRequestArgs extends TypeScriptFileLocationRequestArgs {
}
