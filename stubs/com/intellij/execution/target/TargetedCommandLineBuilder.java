// Stand-in for the IDE platform's TargetedCommandLineBuilder: the command line of a process to start on a
// target; here the target is this machine.
package com.intellij.execution.target;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TargetedCommandLineBuilder {
  private String myWorkingDirectory;
  private final List<String> myParameters = new ArrayList<>();
  private final Map<String, String> myEnvironment = new HashMap<>();

  public void addParameter(@NotNull String parameter) {
    myParameters.add(parameter);
  }

  public void addParameters(@NotNull List<String> parameters) {
    myParameters.addAll(parameters);
  }

  public void addParameters(String @NotNull ... parameters) {
    Collections.addAll(myParameters, parameters);
  }

  public @NotNull List<String> getParameters() {
    return myParameters;
  }

  public void setWorkingDirectory(@NotNull String workingDirectory) {
    myWorkingDirectory = workingDirectory;
  }

  public @Nullable String getWorkingDirectory() {
    return myWorkingDirectory;
  }

  public void addEnvironmentVariable(@NotNull String name, @Nullable String value) {
    myEnvironment.put(name, value);
  }

  public @NotNull Map<String, String> getEnvironmentVariables() {
    return myEnvironment;
  }
}
