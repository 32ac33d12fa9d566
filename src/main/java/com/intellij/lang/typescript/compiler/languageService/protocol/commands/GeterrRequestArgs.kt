package com.intellij.lang.typescript.compiler.languageService.protocol.commands

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject
import com.intellij.lang.javascript.service.protocol.LocalFilePath

/**
 * Asks for the diagnostics of files, sent as events once [delay] ms passed without another request.
 */
class GeterrRequestArgs(val files: Array<LocalFilePath>, val delay: Int) : JSLanguageServiceObject {
  /**
   * Files compare by content, not by array identity, so the same files and delay give equal args.
   */
  override fun equals(other: Any?): Boolean = other is GeterrRequestArgs && files.contentEquals(other.files) && delay == other.delay

  /**
   * Hashes by content too, in line with equals.
   */
  override fun hashCode(): Int = files.contentHashCode() * 31 + delay
}
