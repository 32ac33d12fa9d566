// Stand-in for the IDE platform's string extensions.
package com.intellij.util.text

/** null for an empty string (and a blank one when [nullizeSpaces]). */
fun String?.nullize(nullizeSpaces: Boolean = false): String? = if (this == null || isEmpty() || nullizeSpaces && isBlank()) null else this
