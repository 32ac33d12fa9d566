package com.intellij.lang.javascript

import com.intellij.lang.Language

/**
 * A dialect of JavaScript, with the options that tell what it allows.
 */
open class JSLanguageDialect(id: String, val optionHolder: DialectOptionHolder, baseLanguage: Language = JavascriptLanguage) :
  Language(baseLanguage, id)
