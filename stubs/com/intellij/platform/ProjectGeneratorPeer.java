// Stand-in for the IDE platform's ProjectGeneratorPeer: the settings form of a project generator in the wizard.
package com.intellij.platform;

import com.intellij.ide.util.projectWizard.SettingsStep;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.ui.ValidationInfo;

import javax.swing.JComponent;

public interface ProjectGeneratorPeer<T> {
  JComponent getComponent(TextFieldWithBrowseButton myLocationField, Runnable checkValid);

  void buildUI(SettingsStep settingsStep);

  T getSettings();

  ValidationInfo validate();

  boolean isBackgroundJobRunning();

  void addSettingsListener(SettingsListener listener);

  interface SettingsListener {
    void stateChanged(boolean validSettings);
  }
}
