package com.intellij.lang.typescript.compiler.languageService.protocol.commands.response

import com.intellij.lang.javascript.service.protocol.LocalFilePath

/**
 * Parts that answers of the service share.
 */
class TypeScriptResponseCommon {
  /** A 1-based line and character offset. */
  class Location(val line: Int, val offset: Int)

  /** A range of a file. */
  class FileSpan(val file: LocalFilePath, val start: Location, val end: Location)
}
