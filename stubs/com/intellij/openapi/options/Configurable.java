// Stand-in for the IDE platform's Configurable: a named settings page.
package com.intellij.openapi.options;

public interface Configurable extends UnnamedConfigurable {
  String getDisplayName();

  default String getHelpTopic() {
    return null;
  }
}
