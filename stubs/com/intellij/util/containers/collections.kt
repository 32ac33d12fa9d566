// Stand-in for the IDE platform's collection extensions.
package com.intellij.util.containers

fun <T> MutableCollection<T>.addIfNotNull(element: T?) {
  if (element != null) add(element)
}
