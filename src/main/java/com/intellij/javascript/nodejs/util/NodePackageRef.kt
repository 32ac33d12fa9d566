package com.intellij.javascript.nodejs.util

/**
 * A reference to a Node.js package, as settings keep it.
 */
class NodePackageRef private constructor(val constantPackage: NodePackage) {
  /**
   * This is the only way to build a ref; the package is kept as given.
   */
  companion object {
    @JvmStatic
    fun create(pkg: NodePackage): NodePackageRef = NodePackageRef(pkg)
  }
}
