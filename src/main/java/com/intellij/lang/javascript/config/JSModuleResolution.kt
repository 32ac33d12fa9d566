package com.intellij.lang.javascript.config

/** How module names of imports are looked up: the "moduleResolution" compiler option. */
enum class JSModuleResolution { CLASSIC, NODE, NODE16, NODENEXT, BUNDLER }
