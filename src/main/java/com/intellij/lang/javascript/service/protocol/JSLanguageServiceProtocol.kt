package com.intellij.lang.javascript.service.protocol

import com.intellij.openapi.Disposable
import org.jetbrains.annotations.ApiStatus

/**
 * Implementations are disposable, so their connection and pending commands are tied to a parent's
 * lifetime.
 */
interface JSLanguageServiceProtocol : Disposable, JSLanguageServiceConnector {
  /**
   * Token returned by [sendCommand], which can be passed to [cancelCommand]
   */
  @ApiStatus.NonExtendable
  interface CancellationToken

  /**
   * A command from client to 3rd party service
   *
   * @param resultConsumer notification handler
   * or `null`, when notification will not be consumed
   * @return Cancellation token, which could be used for cancelling the command
   */
  @Throws(Exception::class)
  fun sendCommand(command: JSLanguageServiceCommand,
                  data: JSLanguageServiceObject,
                  resultConsumer: JSLanguageServiceAnswerConsumer?): CancellationToken

  /**
   * Accepts null, so callers can pass a token that was never obtained.
   */
  fun cancelCommand(cancellationToken: CancellationToken?)
}
