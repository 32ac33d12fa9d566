/*
 * Builds the command line that starts the TypeScript service process. The local Node.js from the
 * settings runs service.js from the plug-in's compiler folder. It is given the typescript package
 * path, then the settings' service options. The base class drives the process and its streams.
 */
package com.intellij.lang.typescript.compiler.languageService.protocol

import com.google.gson.JsonObject
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceAnswer
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceNodeStdProtocolBase
import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings
import com.intellij.lang.typescript.compiler.languageService.TypeScriptLanguageServiceUtil
import com.intellij.openapi.project.Project
import com.intellij.util.execution.ParametersListUtil
import java.io.File
import java.util.function.Consumer

/**
 * Runs the plug-in's TypeScript service script with Node.js over the typescript package at [servicePath], with the
 * service options of the settings, and speaks to it over its standard streams.
 */
class TypeScriptServiceStandardOutputProtocol(
  project: Project,
  private val settings: TypeScriptCompilerSettings,
  readyConsumer: Consumer<*>,
  eventConsumer: Consumer<JSLanguageServiceAnswer>,
  private val serviceName: String,
  private val servicePath: String,
) : JSLanguageServiceNodeStdProtocolBase(project, @Suppress("UNCHECKED_CAST") (readyConsumer as Consumer<JsonObject>), eventConsumer) {

  override fun createCommandLine(): List<String>? {
    // A Node.js that is not a local one is treated like a missing one.
    val node = TypeScriptLanguageServiceUtil.getNodeInterpreter(project, settings) as? NodeJsLocalInterpreter
    if (node == null) {
      initializeError = "Node.js is not found for the $serviceName service: ${settings.nodeInterpreterRefName}"
      // Returns null after setting initializeError, which names the interpreter reference from the
      // settings.
      return null
    }
    val script = File(TypeScriptUtil.getTypeScriptCompilerFolderFile(), "service.js")
    // The options are split like a shell line, locale included: "--locale de --strict" adds three
    // arguments.
    return listOf(node.interpreterSystemDependentPath, script.path, servicePath) +
           ParametersListUtil.parse(settings.defaultServiceOptions ?: "")
  }
}
