package com.intellij.lang.typescript.compiler.languageService

/**
 * Which service answered: the path of its typescript package, its version and the locale of its messages.
 */
data class LanguageServiceInfo(val servicePath: String, val version: String, val locale: String?)
