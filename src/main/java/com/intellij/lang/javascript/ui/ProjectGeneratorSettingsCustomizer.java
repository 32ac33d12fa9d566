/*
 * getCustomizer goes through the registered customizers in the order the application returns them
 * and returns the first whose generator id equals the requested one, so a later customizer with
 * the same id is never reached.
 */
package com.intellij.lang.javascript.ui;

import com.intellij.ide.util.projectWizard.SettingsStep;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.impl.ApplicationImpl;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Adds fields to the wizard page of the project generator with the same id; registered at
 * JavaScript.projectGeneratorSettingsCustomizer.
 */
public abstract class ProjectGeneratorSettingsCustomizer {
  public abstract @NotNull String getGeneratorId();

  public abstract void addExtraFields(@NotNull SettingsStep settingsStep);

  public static @Nullable ProjectGeneratorSettingsCustomizer getCustomizer(@NotNull String generatorId) {
    for (Object customizer : ((ApplicationImpl)ApplicationManager.getApplication()).getExtensions("JavaScript.projectGeneratorSettingsCustomizer")) {
      // Each extension is cast without a check, so one of another type throws ClassCastException.
      // Null comes back when no customizer has the id.
      if (((ProjectGeneratorSettingsCustomizer)customizer).getGeneratorId().equals(generatorId)) return (ProjectGeneratorSettingsCustomizer)customizer;
    }
    return null;
  }
}
