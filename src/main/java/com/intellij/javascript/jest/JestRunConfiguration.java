/*
 * Holds a project and its Jest run settings, and picks the Jest package a run uses. The
 * constructor seeds the settings with the project's interpreter reference. getJestPackage reads
 * the settings first and otherwise asks JestPackage.descriptor for packages installed for the
 * resolved interpreter and working directory. JestRunSettings has no setters, so settings are
 * replaced whole through setRunSettings.
 */
package com.intellij.javascript.jest;

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.util.containers.ContainerUtil;
import org.jetbrains.annotations.NotNull;

/**
 * A run configuration that runs Jest tests.
 */
public class JestRunConfiguration {
  private final Project myProject;
  private JestRunSettings myRunSettings;

  public JestRunConfiguration(@NotNull Project project) {
    myProject = project;
    JestRunSettings.Builder builder = new JestRunSettings.Builder();
    // Every other builder field keeps its default, so a new configuration starts with an empty
    // working directory and config path and no chosen package.
    builder.setInterpreterRef(NodeJsInterpreterManager.getInstance(project).getInterpreterRef());
    myRunSettings = builder.build();
  }

  public @NotNull Project getProject() {
    return myProject;
  }

  public @NotNull JestRunSettings getRunSettings() {
    return myRunSettings;
  }

  public void setRunSettings(@NotNull JestRunSettings runSettings) {
    myRunSettings = runSettings;
  }

  /**
   * The chosen package, else the first Jest package installed for the working directory.
   */
  public @NotNull NodePackage getJestPackage() {
    NodePackage pkg = myRunSettings.getJestPackage();
    if (pkg != null) return pkg;
    // The interpreter may resolve to null, and the working directory may be null when its path
    // names no file, before both reach listAvailable.
    pkg = ContainerUtil.getFirstItem(JestPackage.descriptor.listAvailable(
      myProject, myRunSettings.getInterpreterRef().resolve(myProject),
      LocalFileSystem.getInstance().findFileByPath(myRunSettings.getWorkingDir()), false));
    // When nothing is chosen or found, a package with an empty path is returned so the @NotNull
    // contract holds.
    return pkg != null ? pkg : new NodePackage("");
  }

  public @NotNull SettingsEditor<JestRunConfiguration> getConfigurationEditor() {
    return new JestRunConfigurationEditor(myProject);
  }
}
