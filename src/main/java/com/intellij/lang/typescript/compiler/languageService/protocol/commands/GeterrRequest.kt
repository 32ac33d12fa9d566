/*
 * Builds a "geterr" command whose arguments pair the given files with a delay, and marks it as a
 * cacheable command.
 */
package com.intellij.lang.typescript.compiler.languageService.protocol.commands

import com.intellij.lang.javascript.service.JSLanguageServiceCacheableCommand
import com.intellij.lang.javascript.service.protocol.LocalFilePath

class GeterrRequest(files: Array<LocalFilePath>, delay: Int) : TypeScriptCommandWithArguments<GeterrRequestArgs>("geterr",
                                                                                                                 GeterrRequestArgs(
                                                                                                                   files, delay)),
                                                               JSLanguageServiceCacheableCommand {
  /**
   * No reply is awaited for this command.
   */
  override val isResponseExpected: Boolean
    get() = false

  /**
   * Allows the request to be cancelled.
   */
  override val isCancellable: Boolean
    get() = true
}
