package com.intellij.lang.typescript.tsconfig

import com.intellij.json.JsonFileType

/** The file type of tsconfig.json, jsconfig.json and their named variants, as plugin.xml associates them. */
object TypeScriptConfigFileType : JsonFileType() {
  /**
   * The name the platform registers and finds this file type by.
   */
  override fun getName(): String = "TypeScript config"

  override fun getDescription(): String = "TypeScript and JavaScript project config"
}
