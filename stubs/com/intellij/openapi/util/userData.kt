// Stand-in for the IDE platform's Kotlin helpers of UserDataHolder.
package com.intellij.openapi.util

fun <T> UserDataHolder.removeUserData(key: Key<T>): T? = getUserData(key).also { putUserData(key, null) }
