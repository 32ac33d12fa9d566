package com.intellij.javascript.nodejs.execution

import com.intellij.execution.ExecutionException
import com.intellij.execution.process.OSProcessHandler
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.target.TargetedCommandLineBuilder
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter
import com.intellij.openapi.project.Project
import java.io.File
import java.io.IOException

/**
 * A process of [interpreter] being set up: its command line starts with the interpreter, and paths are those
 * of the interpreter's machine. Only interpreters of this machine run here, so [path] keeps a path as it is.
 * The pseudo-terminal of [options] is not had here: the process always gets plain pipes.
 */
class NodeTargetRun(
  val interpreter: NodeJsInterpreter,
  val project: Project?,
  val environment: ExecutionEnvironment?,
  val options: NodeTargetRunOptions,
) {
  val commandLineBuilder: TargetedCommandLineBuilder = TargetedCommandLineBuilder()

  fun path(path: String): String = path

  @Throws(ExecutionException::class)
  fun startProcess(): ProcessHandler = startProcessEx().processHandler

  @Throws(ExecutionException::class)
  fun startProcessEx(): NodeTargetProcess {
    // Any interpreter that is not local fails here, before it is validated.
    val node = interpreter as? NodeJsLocalInterpreter ?: throw ExecutionException("Unsupported Node.js interpreter: $interpreter")
    // The validation message becomes the exception text, so a missing executable stops the run
    // before any process starts.
    interpreter.validate(project)?.let { throw ExecutionException(it) }
    // The interpreter path comes first, then the builder's parameters in the order they were
    // added.
    val command = listOf(node.interpreterSystemDependentPath) + commandLineBuilder.parameters
    val builder = ProcessBuilder(command)
    // Without a working directory the process starts in the IDE's own working directory.
    commandLineBuilder.workingDirectory?.let { builder.directory(File(it)) }
    // Added on top of the inherited environment; a variable of the same name is replaced.
    builder.environment().putAll(commandLineBuilder.environmentVariables)
    try {
      return NodeTargetProcess(OSProcessHandler(builder.start(), command.joinToString(" ")))
    }
    catch (e: IOException) {
      // The command is kept in the message so the failing call can be seen.
      throw ExecutionException("Cannot run ${command.joinToString(" ")}: ${e.message}", e)
    }
  }
}

/** A started Node.js process. */
class NodeTargetProcess(val processHandler: OSProcessHandler)
