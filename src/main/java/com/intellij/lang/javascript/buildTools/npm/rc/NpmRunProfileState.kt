/*
 * Fills in a Node target run's command line for an npm command. Parameters are appended in a fixed
 * order: node options, the npm package setup, the command name, the arguments, then the command
 * options. After that it sets the working directory and the environment variables.
 */
package com.intellij.lang.javascript.buildTools.npm.rc

import com.intellij.execution.ExecutionException
import com.intellij.execution.configuration.EnvironmentVariablesData
import com.intellij.javascript.nodejs.execution.NodeTargetRun
import com.intellij.javascript.nodejs.npm.NpmNodePackage
import com.intellij.javascript.nodejs.util.NodePackageRef
import java.io.File

object NpmRunProfileState {
  /**
   * Sets up [run] as `node <nodeOptions> npm-cli.js <command> <arguments> <commandOptions>` in the folder of
   * [packageJsonPath] (or [workingDirectory]) with [envData].
   */
  @JvmStatic
  @Throws(ExecutionException::class)
  fun configureCommandLine(
    run: NodeTargetRun,
    nodeOptions: String,
    npmPackageRef: NodePackageRef,
    packageJsonPath: String,
    command: NpmCommand,
    arguments: List<String>,
    commandOptions: String,
    envData: EnvironmentVariablesData,
    workingDirectory: String?,
  ) {
    val builder = run.commandLineBuilder
    // Options are split on single spaces and blanks are dropped, so "--a  --b" gives two
    // parameters; a quoted value containing spaces is split as well.
    builder.addParameters(nodeOptions.split(' ').filter { it.isNotBlank() })
    val npm = npmPackageRef.constantPackage
    (npm as? NpmNodePackage ?: NpmNodePackage(npm.systemDependentPath)).configureNpmPackage(run)
    builder.addParameter(command.cliName)
    builder.addParameters(arguments)
    builder.addParameters(commandOptions.split(' ').filter { it.isNotBlank() })
    // workingDirectory is used when it is non-null; otherwise the folder holding package.json is
    // used, mapped through run.path.
    builder.setWorkingDirectory(run.path(workingDirectory ?: File(packageJsonPath).parent))
    // Each variable from envData.envs is added to the command line.
    envData.envs.forEach { (name, value) -> builder.addEnvironmentVariable(name, value) }
  }
}
