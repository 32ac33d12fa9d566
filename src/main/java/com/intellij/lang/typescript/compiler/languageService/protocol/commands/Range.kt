package com.intellij.lang.typescript.compiler.languageService.protocol.commands

/** The range of a document between two positions. */
data class Range(val start: Position, val end: Position)
