/*
 * Holds the shared JSLanguageDialect instances. Each is built from a name and DialectOptionHolder
 * options; FLOW_JS and TYPESCRIPT_JSX also take an earlier instance, which must be declared above
 * them.
 */
package com.intellij.lang.javascript

/**
 * The JavaScript dialects other than plain JavaScript.
 */
object JavaScriptSupportLoader {
  @JvmField val ECMA_SCRIPT_6: JSLanguageDialect = JSLanguageDialect("ECMAScript 6", DialectOptionHolder.ECMA_6)
  @JvmField val FLOW_JS: JSLanguageDialect = JSLanguageDialect("Flow JS", DialectOptionHolder.FLOW, ECMA_SCRIPT_6)
  @JvmField val TYPESCRIPT: JSLanguageDialect = JSLanguageDialect("TypeScript", DialectOptionHolder.TS)
  @JvmField val TYPESCRIPT_JSX: JSLanguageDialect = JSLanguageDialect("TypeScript JSX", DialectOptionHolder.TSX, TYPESCRIPT)
}
