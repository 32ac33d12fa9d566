package com.intellij.javascript.testing.runScope

/**
 * Which tests a run takes: all, a directory, a file, or suites/tests of a file named by their full names.
 */
class JsTestRunScope private constructor(
  val kind: JsTestRunScopeKind,
  val testDirectoryPath: String,
  val testFilePath: String,
  val testNames: List<String>,
) {
  class Builder {
    var kind: JsTestRunScopeKind = JsTestRunScopeKind.ALL
    var testDirectoryPath: String = ""
    var testFilePath: String = ""
    var testNames: List<String> = emptyList()

    /**
     * Copies testNames, so later changes to the given list don't reach the scope.
     */
    fun build(): JsTestRunScope = JsTestRunScope(kind, testDirectoryPath, testFilePath, testNames.toList())
  }

  override fun equals(other: Any?): Boolean = other is JsTestRunScope && kind == other.kind &&
    testDirectoryPath == other.testDirectoryPath && testFilePath == other.testFilePath && testNames == other.testNames

  /**
   * Leaves out the paths. Equal scopes still hash equally, since equals compares every field.
   */
  override fun hashCode(): Int = kind.hashCode() + 31 * testNames.hashCode()

  override fun toString(): String = "$kind dir=$testDirectoryPath file=$testFilePath names=$testNames"
}
