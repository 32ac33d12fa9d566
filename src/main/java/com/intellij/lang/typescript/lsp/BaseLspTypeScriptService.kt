package com.intellij.lang.typescript.lsp

import com.intellij.lang.typescript.compiler.TypeScriptService
import com.intellij.openapi.project.Project

/**
 * A TypeScript service that speaks the Language Server Protocol to its server, such as a type-checking server of its
 * own; the project's service of this plug-in speaks the TypeScript server protocol instead.
 */
abstract class BaseLspTypeScriptService(protected val project: Project) : TypeScriptService
