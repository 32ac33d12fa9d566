package com.intellij.lang.typescript.compiler;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The project's settings of the TypeScript language service. Each change counts in the project's
 * {@link TypeScriptCompilerSettingsTracker}.
 */
@Service(Service.Level.PROJECT)
public final class TypeScriptCompilerSettings {
  private final Project myProject;
  private boolean myUseService = true;
  private boolean myRecompileOnChanges;
  private boolean myShowAllProjectErrors;
  private boolean myUseServiceForProjectsWithoutConfig = true;
  private boolean myUseTypesFromServer;
  private boolean myUseServiceQuickNavigate = true;
  private @Nullable String myDefaultServiceOptions;
  private @NotNull String myNodeInterpreterRefName = "node";
  private @Nullable String myTypeScriptServiceDirectory;

  public TypeScriptCompilerSettings(@NotNull Project project) {
    myProject = project;
  }

  public static @NotNull TypeScriptCompilerSettings getSettings(@NotNull Project project) {
    return project.getService(TypeScriptCompilerSettings.class);
  }

  /** The TypeScript tool window, where project errors are listed, is part of every project here. */
  public static boolean isTypeScriptToolWindowEnable() {
    return true;
  }

  private void changed() {
    TypeScriptCompilerSettingsTracker.getInstance(myProject).incModificationCount();
  }

  public boolean useService() {
    return myUseService;
  }

  public void setUseService(boolean useService) {
    myUseService = useService;
    changed();
  }

  public boolean isRecompileOnChanges() {
    return myRecompileOnChanges;
  }

  public boolean isShowAllProjectErrors() {
    return myShowAllProjectErrors;
  }

  public void setShowAllProjectErrors(boolean showAllProjectErrors) {
    myShowAllProjectErrors = showAllProjectErrors;
    changed();
  }

  public boolean useServiceForProjectsWithoutConfig() {
    return myUseServiceForProjectsWithoutConfig;
  }

  /** Whether the main file, rather than each file's tsconfig, decides what the service compiles. */
  public boolean useMainFile() {
    return getMainFilePath() != null;
  }

  /** No main file is set: each file's tsconfig decides. */
  public @Nullable String getMainFilePath() {
    return null;
  }

  /** The settings of old versions, an output directory without a tsconfig, are not offered any more. */
  public boolean useDeprecatedSettings() {
    return false;
  }

  public boolean isHasOutDirectory() {
    return false;
  }

  public @Nullable String getOutDirectory() {
    return null;
  }

  /** Options added to the service's command line, such as "--locale de". */
  public @Nullable String getDefaultServiceOptions() {
    return myDefaultServiceOptions;
  }

  public void setDefaultServiceOptions(@Nullable String defaultServiceOptions) {
    myDefaultServiceOptions = defaultServiceOptions;
    changed();
  }

  /** The Node.js that runs the service: "node" on the PATH, or the path of an executable. */
  public @NotNull String getNodeInterpreterRefName() {
    return myNodeInterpreterRefName;
  }

  public void setNodeInterpreterRefName(@NotNull String nodeInterpreterRefName) {
    myNodeInterpreterRefName = nodeInterpreterRefName;
    changed();
  }

  /** The typescript package the service runs, relative to the project folder; null for the project's own. */
  public @Nullable String getTypeScriptServiceDirectory() {
    return myTypeScriptServiceDirectory;
  }

  public void setTypeScriptServiceDirectory(@Nullable String typeScriptServiceDirectory) {
    myTypeScriptServiceDirectory = typeScriptServiceDirectory;
    changed();
  }

  public boolean isUseTypesFromServer() {
    return myUseTypesFromServer;
  }

  public boolean isUseServiceQuickNavigate() {
    return myUseServiceQuickNavigate;
  }

  public void setUseTypesFromServer(boolean useTypesFromServer) {
    myUseTypesFromServer = useTypesFromServer;
    changed();
  }
}
