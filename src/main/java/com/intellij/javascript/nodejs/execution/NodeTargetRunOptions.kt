package com.intellij.javascript.nodejs.execution

/**
 * How a Node.js process is started: with a pseudo-terminal or with plain pipes.
 */
class NodeTargetRunOptions private constructor(val usePty: Boolean) {
  companion object {
    @JvmStatic
    fun of(usePty: Boolean): NodeTargetRunOptions = NodeTargetRunOptions(usePty)
  }
}

/**
 * Inverts the flag: targetRunOptions(true) gives usePty false.
 */
fun targetRunOptions(noPty: Boolean): NodeTargetRunOptions = NodeTargetRunOptions.of(!noPty)
