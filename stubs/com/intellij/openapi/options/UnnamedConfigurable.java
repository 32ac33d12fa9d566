// Stand-in for the IDE platform's UnnamedConfigurable: a settings form that is created, reset and applied.
package com.intellij.openapi.options;

import javax.swing.JComponent;

public interface UnnamedConfigurable {
  JComponent createComponent();

  boolean isModified();

  void apply() throws ConfigurationException;

  void reset();
}
