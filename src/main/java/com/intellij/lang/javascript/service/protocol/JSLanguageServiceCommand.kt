package com.intellij.lang.javascript.service.protocol

import com.intellij.openapi.project.Project
import org.jetbrains.annotations.Nls
import java.util.concurrent.TimeUnit

/**
 * Defaults describe a request that expects a response and gives up after 30 seconds.
 */
interface JSLanguageServiceCommand {
  val command: String

  val type: String
    get() = TYPE_REQUEST

  @Nls(capitalization = Nls.Capitalization.Sentence)
  fun getPresentableText(project: Project): String? = null

  /**
   * Command timeout (in milliseconds)
   */
  val timeout: Long
    get() = COMMAND_TIMEOUT_MILLS

  /**
   * Could the command be terminated (not awaiting for the response)
   */
  val isCancellable: Boolean
    get() = isResponseExpected

  /**
   * Does the command expect a response event
   */
  val isResponseExpected: Boolean
    get() = true

  companion object {
    const val TYPE_REQUEST: String = "request"

    @JvmStatic
    val COMMAND_TIMEOUT_MILLS: Long = TimeUnit.SECONDS.toMillis(30)
  }
}
