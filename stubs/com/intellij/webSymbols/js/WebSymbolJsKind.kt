// Stand-in for the IDE platform's WebSymbolJsKind: the kind of JS entity a symbol stands for.
package com.intellij.webSymbols.js

enum class WebSymbolJsKind { Property, Method, Variable, Function, Class }
