/*
 * configureNpmPackage adds npm's command-line script to a NodeTargetRun's parameters. The run's
 * command line begins with the interpreter, so the process runs node npm-cli.js followed by any
 * parameters added afterwards.
 */
package com.intellij.javascript.nodejs.npm

import com.intellij.execution.ExecutionException
import com.intellij.javascript.nodejs.execution.NodeTargetRun
import com.intellij.javascript.nodejs.util.NodePackage

/**
 * The npm package: Node.js runs its command-line script.
 */
class NpmNodePackage(path: String) : NodePackage(path) {
  @Throws(ExecutionException::class)
  fun configureNpmPackage(run: NodeTargetRun) {
    // When the script is missing, the package's own validation message is used, or a plain No
    // npm-cli.js message when validation gives none.
    val cli = findBinFile("npm", "bin/npm-cli.js") ?: throw ExecutionException(validateAndGetErrorMessage("npm", run.project, run.interpreter) ?: "No npm-cli.js in $this")
    run.commandLineBuilder.addParameter(run.path(cli.path))
  }
}
