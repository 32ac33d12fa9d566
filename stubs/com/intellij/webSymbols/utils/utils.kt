// Stand-in for the IDE platform's Web Symbols utilities.
package com.intellij.webSymbols.utils

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.webSymbols.WebSymbol

/** The only symbol of the list; none when there are none or several. */
fun List<WebSymbol>.asSingleSymbol(): WebSymbol? = singleOrNull()

object FileUtils {
  /** The file a copy was made from; files here are no copies. */
  fun findOriginalFile(file: VirtualFile): VirtualFile = file
}
