package com.intellij.javascript

import com.intellij.lang.javascript.psi.JSFunctionItem

/** A function that a value can be, as it is called there. */
class JSFunctionWithSubstitutor(@JvmField val myFunctionItem: JSFunctionItem)
