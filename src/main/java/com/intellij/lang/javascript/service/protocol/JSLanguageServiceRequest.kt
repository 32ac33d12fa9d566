package com.intellij.lang.javascript.service.protocol

/**
 * One request as the service reads it: the command's name and type, its payload, its sequence number and the time
 * in ms the sender waits for the answer; -1 where the request is nested in another and has neither of its own.
 */
class JSLanguageServiceRequest(command: JSLanguageServiceCommand,
                               val arguments: JSLanguageServiceObject,
                               val seq: Long,
                               val timeout: Int) : JSLanguageServiceObject {
  /**
   * The command's name and type are stored as strings, so the request is written with plain fields
   * rather than the command object.
   */
  val command: String = command.command
  val type: String = command.type
}
