// Stand-in for the IDE platform's ModuleNameLocationSettings: where the wizard puts the new module.
package com.intellij.ide.util.projectWizard;

public interface ModuleNameLocationSettings {
  String getModuleContentRoot();
}
