package com.intellij.lang.typescript.compiler.languageService.protocol.commands

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject

/** The arguments of a request that has none. */
object TypeScriptNoArguments : JSLanguageServiceObject
