package com.intellij.lang.javascript.modules.imports

import com.intellij.psi.PsiElement

/** A name a module can be imported by. */
class JSImportDescriptor(val moduleName: String, val moduleDescriptor: JSModuleDescriptor)

/** The module an import descriptor names: its file, when known. */
class JSModuleDescriptor(val module: PsiElement?)
