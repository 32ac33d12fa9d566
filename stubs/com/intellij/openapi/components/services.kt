// Stand-in for the IDE platform's service accessors.
package com.intellij.openapi.components

inline fun <reified T : Any> ComponentManager.service(): T =
  getService(T::class.java) ?: throw IllegalStateException("No service ${T::class.java.name} in $this")

/** The application's service of that class. */
inline fun <reified T : Any> service(): T = com.intellij.openapi.application.ApplicationManager.getApplication().service<T>()
