// Stand-in for the IDE platform's service accessors.
package com.intellij.openapi.components

inline fun <reified T : Any> ComponentManager.service(): T =
  getService(T::class.java) ?: throw IllegalStateException("No service ${T::class.java.name} in $this")
