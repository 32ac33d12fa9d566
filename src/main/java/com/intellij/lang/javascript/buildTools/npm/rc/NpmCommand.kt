package com.intellij.lang.javascript.buildTools.npm.rc

/** An npm command and its name on the command line. */
enum class NpmCommand(val cliName: String) {
  /**
   * cliName is the word placed after npm-cli.js.
   */
  INSTALL("install"),
}
