package com.intellij.lang.typescript.compiler.languageService.protocol.commands

/** A file extension the service takes besides its own, and the kind of script such files hold. */
class FileExtensionInfo(val extension: String, val isMixedContent: Boolean, val scriptKind: Int? = null)
