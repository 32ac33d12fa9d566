package com.intellij.lang.typescript.compiler.languageService.protocol.commands

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceRequest

/**
 * Requests of several commands the service runs in order and answers as one.
 */
class TypeScriptCompositeRequest(@Suppress("unused") private val ideCommands: List<JSLanguageServiceRequest>) : JSLanguageServiceObject
