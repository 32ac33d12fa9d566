package com.intellij.lang.typescript.compiler.languageService.protocol.commands

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceCommand
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceRequest
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceSimpleCommand

/**
 * Requests the service runs in order and answers as one; their payloads, and the commands that made them, by order.
 */
class TypeScriptCommandSetRequest(commands: List<JSLanguageServiceSimpleCommand>) : JSLanguageServiceObject {
  /**
   * Kept for matching answers to their commands, and left out of what is sent. The keys are
   * payloads, so two equal payloads keep one entry, in the first one's place, with the later
   * command.
   */
  @Transient
  val nestedRequests: Map<JSLanguageServiceObject, JSLanguageServiceSimpleCommand> =
    commands.associateTo(LinkedHashMap()) { it.toSerializableObject() to it }

  /**
   * Sent to the service, one request per command, in the order given.
   */
  @Suppress("unused") // read by the service
  private val ideCommands: List<JSLanguageServiceRequest> = commands.map { JSLanguageServiceRequest(it, it.toSerializableObject(), -1, -1) }

  companion object {
    /** The payload of the only command, or a set of all of them. */
    @JvmStatic
    fun createSet(commands: List<JSLanguageServiceCommand>): JSLanguageServiceObject {
      // Every command has to be a simple one, or the cast throws.
      val simpleCommands = commands.map { it as JSLanguageServiceSimpleCommand }
      // One command is sent as its own payload; none, or several, go as a set.
      return simpleCommands.singleOrNull()?.toSerializableObject() ?: TypeScriptCommandSetRequest(simpleCommands)
    }
  }
}
