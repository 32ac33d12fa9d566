package com.intellij.lang.javascript.psi.resolve

import com.intellij.psi.PsiFile

/** Text typed at an offset of a file since the PSI modification count it was typed at. */
internal data class InsertedString(val beforePsiModCount: Long, val file: PsiFile, val offset: Int, val newFragment: CharSequence)
