package com.intellij.lang.javascript.service.protocol

import com.intellij.execution.process.ProcessHandler
import org.jetbrains.annotations.Nls

/**
 * Connection is two-step: connect() starts the handler, then awaitReadyNotification blocks until
 * the service is usable.
 */
interface JSLanguageServiceConnector {

  /**
   * Method is responsible for establishing connection to 3rd party service
   *
   * @return data-based interaction handler
   */
  @Throws(Exception::class)
  fun connect(): ProcessHandler?

  /**
   * Method should wait until 3rd party service will report a ready status
   */
  @Throws(Exception::class)
  fun awaitReadyNotification(processHandler: ProcessHandler): Boolean

  /**
   * Report an error, which correspond to [JSLanguageServiceConnector.connect] or
   * [JSLanguageServiceConnector.awaitReadyNotification]
   */
  val initializeError: @Nls String?
}
