// Stand-in for the IDE platform's Kotlin helpers in com.intellij.util.
package com.intellij.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager

val application: Application get() = ApplicationManager.getApplication()

inline fun <T> T.applyIf(condition: Boolean, body: T.() -> T): T = if (condition) body() else this
