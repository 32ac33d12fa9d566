/*
 * A language-service command that pairs a command name with an arguments object, and that object
 * is the serialized payload. Equality and hashing use only the name and arguments, not the
 * response flag. The getClass check means an instance of a subclass never equals a base-class
 * instance.
 */
package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceSimpleCommand;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class TypeScriptCommandWithArguments<T extends JSLanguageServiceObject> implements JSLanguageServiceSimpleCommand {
  private final String myCommand;
  private final boolean myResponseExpected;
  public final T arguments;

  /**
   * This constructor always sets responseExpected to true, so subclasses built through it expect a
   * reply unless they override isResponseExpected.
   */
  protected TypeScriptCommandWithArguments(@NotNull String command, @NotNull T args) {
    myCommand = command;
    this.arguments = args;
    myResponseExpected = true;
  }

  public TypeScriptCommandWithArguments(@NotNull String command, boolean responseExpected, @NotNull T args) {
    myCommand = command;
    myResponseExpected = responseExpected;
    this.arguments = args;
  }

  @Override
  public boolean isResponseExpected() {
    return myResponseExpected;
  }

  @NotNull
  @Override
  public JSLanguageServiceObject toSerializableObject() {
    // The arguments object itself is serialized, with no wrapper around it.
    return arguments;
  }

  @NotNull
  @Override
  public String getCommand() {
    return myCommand;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    TypeScriptCommandWithArguments<?> that = (TypeScriptCommandWithArguments<?>)o;
    return Objects.equals(myCommand, that.myCommand) && Objects.equals(arguments, that.arguments);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myCommand, arguments);
  }
}
