package com.intellij.lang.javascript.completion

/** The keywords completion offers; the lookup string of each is its name in lower case. */
enum class JSCompletionKeyword {
  /**
   * The order here is the ordinal order of the constants.
   */
  FUNCTION, WHILE, FOR, IF, SWITCH, WITH, DO, TRY, FINALLY, CATCH, RETURN, CONSTRUCTOR, CLASS, REQUIRE, INTERFACE, ENUM,
  VAR, LET, CONST, BREAK, CONTINUE, NEW, THIS, THROW
}
