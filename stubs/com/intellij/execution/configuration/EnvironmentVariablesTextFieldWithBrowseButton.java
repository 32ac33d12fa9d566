// Stand-in for the IDE platform's EnvironmentVariablesTextFieldWithBrowseButton: variables shown as "A=1;B=2".
package com.intellij.execution.configuration;

import com.intellij.openapi.ui.TextFieldWithBrowseButton;

import java.util.LinkedHashMap;
import java.util.Map;

public class EnvironmentVariablesTextFieldWithBrowseButton extends TextFieldWithBrowseButton {
  private boolean myPassParentEnvs = true;

  public EnvironmentVariablesData getData() {
    Map<String, String> envs = new LinkedHashMap<>();
    for (String pair : getText().split(";")) {
      int eq = pair.indexOf('=');
      if (eq > 0) envs.put(pair.substring(0, eq).trim(), pair.substring(eq + 1));
    }
    return EnvironmentVariablesData.create(envs, myPassParentEnvs);
  }

  public void setData(EnvironmentVariablesData data) {
    myPassParentEnvs = data.isPassParentEnvs();
    StringBuilder text = new StringBuilder();
    data.getEnvs().forEach((name, value) -> text.append(text.length() > 0 ? ";" : "").append(name).append('=').append(value));
    setText(text.toString());
  }
}
