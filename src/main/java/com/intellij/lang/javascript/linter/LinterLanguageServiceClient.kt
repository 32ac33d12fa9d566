package com.intellij.lang.javascript.linter

import org.jetbrains.annotations.Nls

/**
 * A client of a language service process whose start can fail.
 */
interface LinterLanguageServiceClient {
  /**
   * The message is shown to the user.
   */
  @Nls
  fun getServiceCreationError(): String?

  fun isServiceCreated(): Boolean
}
