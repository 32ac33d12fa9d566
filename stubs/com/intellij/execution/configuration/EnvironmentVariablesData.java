// Stand-in for the IDE platform's EnvironmentVariablesData: variables for a process, with or without the parent's.
package com.intellij.execution.configuration;

import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class EnvironmentVariablesData {
  public static final EnvironmentVariablesData DEFAULT = new EnvironmentVariablesData(Map.of(), true);

  private final Map<String, String> myEnvs;
  private final boolean myPassParentEnvs;

  private EnvironmentVariablesData(@NotNull Map<String, String> envs, boolean passParentEnvs) {
    myEnvs = envs;
    myPassParentEnvs = passParentEnvs;
  }

  public static @NotNull EnvironmentVariablesData create(@NotNull Map<String, String> envs, boolean passParentEnvs) {
    // in the order they are given, as the form shows them
    return new EnvironmentVariablesData(Collections.unmodifiableMap(new LinkedHashMap<>(envs)), passParentEnvs);
  }

  public @NotNull Map<String, String> getEnvs() {
    return myEnvs;
  }

  public boolean isPassParentEnvs() {
    return myPassParentEnvs;
  }
}
