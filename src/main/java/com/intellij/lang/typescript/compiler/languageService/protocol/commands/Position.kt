package com.intellij.lang.typescript.compiler.languageService.protocol.commands

/** A 0-based position in a document. */
data class Position(val line: Int, val character: Int)
