package com.intellij.javascript.jest

import com.intellij.javascript.nodejs.util.NodePackageDescriptor

/** The packages that run Jest: jest itself, and the Angular CLI with its Jest builder. */
object JestPackage {
  /**
   * Both the jest and jest-cli package names count as a Jest package.
   */
  @JvmField
  val descriptor: NodePackageDescriptor = AngularJestPackageDescriptor(listOf("jest", "jest-cli"), emptyMap(), null)
}
