package com.intellij.lang.typescript.compiler.ui

/**
 * The settings page of the TypeScript language service, which the service's status widget opens.
 */
class TypeScriptConfigurable
