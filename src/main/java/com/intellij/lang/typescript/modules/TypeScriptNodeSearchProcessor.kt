package com.intellij.lang.typescript.modules

/** What a module lookup tries: the extensions it adds to a path and the package.json fields that name a package's entry. */
class TypeScriptNodeSearchProcessor(val extensions: List<String>, val packageJsonFields: List<String>) {
  /**
   * One shared instance. listOf gives read-only lists, so every lookup sees the same extensions
   * and field order.
   */
  companion object {
    /** TypeScript's lookup: its own files and typings, from the typings field first. */
    @JvmField
    val TS_PROCESSOR: TypeScriptNodeSearchProcessor =
      TypeScriptNodeSearchProcessor(listOf(".ts", ".tsx", ".d.ts", ".mts", ".cts", ".d.mts", ".d.cts"), listOf("types", "typings", "main"))
  }
}
