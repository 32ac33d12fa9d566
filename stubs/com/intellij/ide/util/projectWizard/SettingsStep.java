// Stand-in for the IDE platform's SettingsStep: the wizard page a generator adds its fields to.
package com.intellij.ide.util.projectWizard;

import javax.swing.JComponent;

public interface SettingsStep {
  void addSettingsField(String label, JComponent field);

  ModuleNameLocationSettings getModuleNameLocationSettings();
}
