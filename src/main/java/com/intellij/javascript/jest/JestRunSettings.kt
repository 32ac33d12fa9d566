/*
 * Immutable Jest run settings, made through Builder. build passes the builder to the private
 * constructor, which copies each field once, so later builder changes never reach settings already
 * built. The two paths are stored with forward slashes, and the ...SystemDependentPath getters
 * convert them back to the running OS's separators on every read.
 */
package com.intellij.javascript.jest

import com.intellij.execution.configuration.EnvironmentVariablesData
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef
import com.intellij.javascript.nodejs.util.NodePackage
import com.intellij.javascript.testing.runScope.JsTestRunScope
import com.intellij.openapi.util.io.FileUtil

/**
 * What a Jest run configuration runs: paths are kept system-independent.
 */
class JestRunSettings private constructor(builder: Builder) {
  /**
   * For example, a builder path of C:\work\jest.config.js is kept as C:/work/jest.config.js.
   */
  val configFilePath: String = FileUtil.toSystemIndependentName(builder.configFilePath)
  val interpreterRef: NodeJsInterpreterRef = builder.interpreterRef
  val nodeOptions: String = builder.nodeOptions
  val jestPackage: NodePackage? = builder.jestPackage
  val workingDir: String = FileUtil.toSystemIndependentName(builder.workingDir)
  val jestOptions: String = builder.jestOptions
  val envData: EnvironmentVariablesData = builder.envData
  val scope: JsTestRunScope = builder.scope

  val configFileSystemDependentPath: String get() = FileUtil.toSystemDependentName(configFilePath)
  val workingDirSystemDependentPath: String get() = FileUtil.toSystemDependentName(workingDir)

  /**
   * Each field starts from a usable default. Strings are empty, and the interpreter reference
   * resolves to null. No Jest package is chosen, so JestRunConfiguration.getJestPackage searches
   * for one.
   */
  class Builder {
    var configFilePath: String = ""
    var interpreterRef: NodeJsInterpreterRef = NodeJsInterpreterRef.create(null)
    var nodeOptions: String = ""
    var jestPackage: NodePackage? = null
    var workingDir: String = ""
    var jestOptions: String = ""
    var envData: EnvironmentVariablesData = EnvironmentVariablesData.DEFAULT
    var scope: JsTestRunScope = JsTestRunScope.Builder().build()

    fun build(): JestRunSettings = JestRunSettings(this)
  }
}
