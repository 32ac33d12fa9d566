package com.intellij.lang.javascript.psi.impl

import com.intellij.extapi.psi.PsiFileBase
import com.intellij.lang.Language
import com.intellij.lang.javascript.psi.JSFile
import com.intellij.psi.FileViewProvider

/**
 * The PSI of a JavaScript or TypeScript file.
 */
class JSFileImpl(viewProvider: FileViewProvider, language: Language) : PsiFileBase(viewProvider, language), JSFile
