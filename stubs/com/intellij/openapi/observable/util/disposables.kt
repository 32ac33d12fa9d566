// Stand-in for the IDE platform's Kotlin helpers of Disposable.
package com.intellij.openapi.observable.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer

fun Disposable.whenDisposed(listener: () -> Unit) = Disposer.register(this, Disposable { listener() })
