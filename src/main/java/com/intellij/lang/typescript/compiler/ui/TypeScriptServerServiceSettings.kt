package com.intellij.lang.typescript.compiler.ui

/**
 * Settings of its own that a TypeScript service may have, apart from the project's TypeScript settings.
 */
interface TypeScriptServerServiceSettings
