/*
 * Base for new-project generators that scaffold a project by running an npm package, a plain
 * package bin or an npx command, under a chosen Node.js interpreter. generateProject waits until
 * the project is opened and the interpreter is installed, then starts the generator through the
 * static generate on a pooled thread and queues module customization on the write thread. generate
 * marks the project with the GENERATING flag, starts the process under background progress and
 * shows its console; on termination it refreshes the base directory, clears the flag, runs the
 * postInstall callback and closes the file-change batch. postInstall can copy output from a
 * temporary working directory, then registers npm build files and guesses linters once indexing is
 * done. The nested peer builds and validates the interpreter and package fields of the wizard.
 */
package com.intellij.lang.javascript.boilerplate;

import com.google.common.io.Files;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.filters.Filter;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.execution.target.TargetedCommandLineBuilder;
import com.intellij.execution.wsl.WslPath;
import com.intellij.ide.file.BatchFileChangeListener;
import com.intellij.ide.projectView.actions.MarkRootsManager;
import com.intellij.ide.util.projectWizard.ModuleNameLocationSettings;
import com.intellij.ide.util.projectWizard.SettingsStep;
import com.intellij.ide.util.projectWizard.WebProjectTemplate;
import com.intellij.javascript.nodejs.NodeCommandLineUtil;
import com.intellij.javascript.nodejs.execution.NodeProgressUtil;
import com.intellij.javascript.nodejs.execution.NodeTargetRun;
import com.intellij.javascript.nodejs.execution.NodeTargetRunOptionsKt;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterField;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
import com.intellij.javascript.nodejs.interpreter.download.NodeDownloadableInterpreterType;
import com.intellij.javascript.nodejs.interpreter.download.NodeJsDownloadService;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.javascript.nodejs.interpreter.wsl.WslNodeInterpreter;
import com.intellij.javascript.nodejs.npm.NpmNodePackage;
import com.intellij.javascript.nodejs.packageJson.PackageJsonDependenciesExternalUpdateManager;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.javascript.nodejs.util.NodePackageField;
import com.intellij.javascript.nodejs.util.NodePackageRef;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.boilerplate.NpxPackageDescriptor.NpxCommand;
import com.intellij.lang.javascript.boilerplate.NpxPackageDescriptor.NpxNodePackage;
import com.intellij.lang.javascript.buildTools.npm.NpmScriptsService;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.linter.JSLinterGuesserService;
import com.intellij.lang.javascript.ui.ProjectGeneratorSettingsCustomizer;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationGroupManager;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.progress.util.BackgroundTaskUtil;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ModifiableRootModel;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.startup.StartupManager;
import com.intellij.openapi.ui.LabeledComponent;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.ui.VerticalFlowLayout;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.platform.ProjectGeneratorPeer;
import com.intellij.platform.ProjectTemplate;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Function;
import com.intellij.util.concurrency.ThreadingAssertions;
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread;
import com.intellij.util.concurrency.annotations.RequiresEdt;
import com.intellij.util.concurrency.annotations.RequiresReadLock;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.UIUtil;
import com.intellij.util.ui.accessibility.ScreenReader;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Subclasses supply the console filters, module customization and package names; the other hooks
 * have defaults.
 */
public abstract class NpmPackageProjectGenerator extends WebProjectTemplate<NpmPackageProjectGenerator.Settings> implements ProjectTemplate {
  /**
   * Console id passed to NodeCommandLineUtil.showConsole for every generator run.
   */
  private static final String ID = "none";
  private static final Logger LOG = Logger.getInstance(NpmPackageProjectGenerator.class);
  /**
   * Per-project flag stored as user data on the Project: set to true by generateProject and
   * generate, reset to null when the process ends or fails to start, and read by isGenerating.
   */
  private static final Key<Boolean> GENERATING = Key.create(NpmPackageProjectGenerator.class.getSimpleName() + ".generating");

  /**
   * Must name a registered notification group, or getNotificationGroup throws an AssertionError.
   */
  private static final String NOTIFICATION_GROUP_NAME = "Project generator";

  /**
   * Snapshot of the wizard choice: interpreter ref, package ref and package; extends
   * UserDataHolderBase so callers can attach extra data.
   */
  public static class Settings extends UserDataHolderBase {
    public final @NotNull NodeJsInterpreterRef myInterpreterRef;
    public final @NotNull NodePackageRef myPackageRef;
    public final @NotNull NodePackage myPackage;

    /**
     * Derives the package ref from the package itself.
     */
    public Settings(@NotNull NodeJsInterpreterRef interpreterRef, @NotNull NodePackage pkg) {
      myInterpreterRef = interpreterRef;
      myPackageRef = NodePackageRef.create(pkg);
      myPackage = pkg;
    }

    /**
     * Used by the peer's getSettings, which already holds a ref from the package field.
     */
    public Settings(@NotNull NodeJsInterpreterRef interpreterRef,
                    @NotNull NodePackageRef pkgRef,
                    @NotNull NodePackage pkg) {
      myInterpreterRef = interpreterRef;
      myPackageRef = pkgRef;
      myPackage = pkg;
    }
  }

  /**
   * Output filters for the generator console, passed to showConsole.
   */
  protected abstract Filter @NotNull [] filters(@NotNull Project project, @NotNull VirtualFile baseDir);

  @Deprecated(forRemoval = true)
  protected @NotNull String executable(String path) {
    return executable(new NodePackage(path));
  }

  protected @NotNull String executable(@NotNull NodePackage pkg) {
    // Looks for a bin entry named after the package itself; for a package named foo it looks for
    // the foo bin, and returns an empty string when no file is found.
    File file = pkg.findBinFile(pkg.getName(), null);
    return file != null ? file.getAbsolutePath() : "";
  }

  /**
   * Extra command-line arguments, empty by default; appended after the package-specific arguments
   * in startProcessHandler.
   */
  protected String @NotNull [] generatorArgs(@NotNull Project project, @NotNull VirtualFile baseDir) {
    return ArrayUtil.EMPTY_STRING_ARRAY;
  }

  /**
   * Called on the write thread before the module model is committed; entry is what
   * MarkRootsManager finds for baseDir in the modifiable model.
   */
  protected abstract void customizeModule(@NotNull VirtualFile baseDir, ContentEntry entry);

  protected abstract @NotNull String packageName();

  /**
   * Candidate names used both by the package field's descriptor and by the preferred-package
   * search; defaults to the single packageName.
   */
  protected List<String> packageNames() {
    return Collections.singletonList(packageName());
  }

  protected abstract @NotNull @NlsSafe String presentablePackageName();

  /**
   * Empty by default; when present, the first command is tried as the default package in
   * calcPreferredPackage.
   */
  protected @NotNull List<NpxCommand> getNpxCommands() {
    return Collections.emptyList();
  }

  /**
   * Starts the generator with this instance's hooks; throws ExecutionException if the process
   * cannot be started, which generateProject turns into a notification.
   */
  private void generateApp(@NotNull NodeJsInterpreter node,
                           @NotNull Settings settings,
                           @NotNull VirtualFile baseDir,
                           @NotNull Project project) throws ExecutionException {
    // Computed once so that the generator runs in, and postInstall later copies from, the same
    // directory, which may be a fresh temporary one.
    File workingDir = workingDir(settings, baseDir);
    ProcessHandler processHandler = NpmPackageProjectGenerator.generate(
      node, settings.myPackage, pkg -> executable(pkg), baseDir, workingDir, project,
      postInstall(project, baseDir, workingDir),
      JavaScriptBundle.message("generating.0", baseDir.getName()),
      filters(project, baseDir),
      generatorArgs(project, baseDir, settings));
    // Runs after the process has started, not after it ends.
    onProcessHandlerCreated(processHandler);
  }

  /**
   * Hook invoked with the handler of the started generator process.
   */
  protected void onProcessHandlerCreated(@NotNull ProcessHandler processHandler) {
  }

  /**
   * Lets subclasses use Settings when building arguments; by default falls back to the
   * two-argument overload.
   */
  protected String[] generatorArgs(Project project, VirtualFile dir, Settings settings) {
    return generatorArgs(project, dir);
  }

  /**
   * @deprecated use {@link #postInstall(Project, VirtualFile, File)} instead
   */
  @Deprecated(forRemoval = true)
  protected @NotNull Runnable postInstall(@NotNull NodeJsLocalInterpreter node, @NotNull Project project, @NotNull VirtualFile baseDir, File workingDir) {
    return postInstall(project, baseDir, workingDir);
  }

  /**
   * The returned runnable is invoked from processTerminated and moves its work to a pooled thread,
   * away from the process listener.
   */
  protected @NotNull Runnable postInstall(@NotNull Project project, @NotNull VirtualFile baseDir, File workingDir) {
    return () -> ApplicationManager.getApplication().executeOnPooledThread(() -> {
      // With temp generation the output is expected in a subfolder named after baseDir: for
      // baseDir app and temp dir T, T/app is copied into app.
      if (generateInTemp()) {
        try {
          // Started before the copy and paired with batchChangeCompleted in finally, so the batch
          // closes even when copying fails.
          BackgroundTaskUtil.syncPublisher(BatchFileChangeListener.TOPIC).batchChangeStarted(project, JavaScriptBundle.message("copying.files"));
          FileUtil.copyDir(new File(workingDir, baseDir.getName()), VfsUtilCore.virtualToIoFile(baseDir));
          // Synchronous, recursive refresh so the VFS sees the copied files before indexing work
          // is scheduled below.
          VfsUtil.markDirtyAndRefresh(false, true, true, baseDir);
        }
        catch (IOException e) {
          // Wrapping in Error aborts the rest of this runnable, so nothing below runs after a
          // failed copy.
          throw new Error(e);
        }
        finally {
          BackgroundTaskUtil.syncPublisher(BatchFileChangeListener.TOPIC).batchChangeCompleted(project);
        }
      }

      // The project may have been closed while the generator ran; later steps need a live project.
      if (project.isDisposed()) {
        return;
      }

      // Deferred until indexes are ready; the callback then runs on the EDT.
      DumbService.getInstance(project).runWhenSmart(() -> onGettingSmartAfterProjectGeneration(project, baseDir));

      // Build-file detection and linter guessing both need indexes and a read lock, which
      // runReadActionInSmartMode provides.
      DumbService.getInstance(project).runReadActionInSmartMode(() -> {
        initBuildfiles(project);
        project.getService(JSLinterGuesserService.class).guessLinters(true);
      });
    });
  }

  /**
   * Called on the EDT once the project is smart again after generation.
   */
  @RequiresEdt
  protected void onGettingSmartAfterProjectGeneration(@NotNull Project project, @NotNull VirtualFile baseDir) {
    // Default body only checks the thread; subclasses override to act on the generated project.
    ThreadingAssertions.assertEventDispatchThread();
  }

  /**
   * Registers the detected npm build files and makes the npm tool window available
   */
  @RequiresBackgroundThread
  @RequiresReadLock
  private static void initBuildfiles(@NotNull Project project) {
    ThreadingAssertions.softAssertReadAccess();
    final NpmScriptsService npmScriptsService = NpmScriptsService.getInstance(project);
    // Detection runs under the read lock; registration is moved to the EDT below.
    final List<VirtualFile> buildfiles = npmScriptsService.detectAllBuildfiles();
    // When no build files are found, nothing is registered and the tool window is not made
    // available.
    if (!buildfiles.isEmpty()) {
      ApplicationManager.getApplication().invokeLater(() -> {
        for (VirtualFile virtualFile : buildfiles) {
          npmScriptsService.getFileManager().addBuildfile(virtualFile);
        }
        npmScriptsService.getToolWindowManager().setAvailable();
      });
    }
  }

  /**
   * @deprecated use {@link #generate(NodeJsInterpreter, NodePackage, Function, VirtualFile, File, Project, Runnable, String, Filter[], String...)} instead
   */
  @Deprecated(forRemoval = true)
  public static void generate(@NotNull NodeJsLocalInterpreter node,
                              @NotNull String path,
                              @NotNull VirtualFile baseDir,
                              @NotNull File workingDir,
                              @NotNull Project project,
                              @Nullable Runnable callback,
                              Filter @NotNull [] filters,
                              String... args) throws ExecutionException {
    // Walks up from the given path to the nearest package.json and uses its folder as the package;
    // if none is found, the path itself becomes the package.
    VirtualFile file = LocalFileSystem.getInstance().findFileByPath(path);
    VirtualFile packageJson = file != null ? PackageJsonUtil.findUpPackageJson(file) : null;
    VirtualFile dir = packageJson != null ? packageJson.getParent() : null;
    NodePackage pkg = dir != null ? new NodePackage(dir.getPath()) : new NodePackage(path);
    // The bin provider ignores its argument and returns the original path, so the old path-based
    // call still runs the same file.
    NpmPackageProjectGenerator.generate(node, pkg, nodePackage -> path, baseDir, workingDir, project, callback, JavaScriptBundle.message("generating.0", baseDir.getName()), filters, args);
  }

  @RequiresBackgroundThread
  public static @NotNull ProcessHandler generate(@NotNull NodeJsInterpreter node,
                                                 @NotNull NodePackage pkg,
                                                 @NotNull Function<? super NodePackage, String> binFilePathProvider,
                                                 @NotNull VirtualFile baseDir,
                                                 @NotNull File workingDir,
                                                 @NotNull Project project,
                                                 @Nullable Runnable callback,
                                                 @NotNull @NlsContexts.TabTitle String title,
                                                 Filter @NotNull [] filters,
                                                 String... args) throws ExecutionException {
    // Starting the process blocks, so this must not run on the EDT.
    ThreadingAssertions.assertBackgroundThread();

    // The returned runnable closes the external package.json update that starts here. It runs from
    // processTerminated, together with clearing GENERATING and completing the file-change batch,
    // or, with GENERATING cleared, when the process can't be started.
    Runnable done = PackageJsonDependenciesExternalUpdateManager.getInstance(project).updateActionStarted(null, null);

    // Set before the start so isGenerating is true while the process launches and runs.
    GENERATING.set(project, true);

    ProcessHandler handler;
    try {
      // Runs the start under a background progress indicator titled with the package name.
      handler = NodeProgressUtil.withBackgroundProgress(project, NodeProgressUtil.starting(pkg.getName()),
                                                        () -> startProcessHandler(node, pkg, binFilePathProvider, workingDir, project, args));
    }
    catch (ExecutionException e) {
      // On start failure the update is closed and the flag cleared right away, since no
      // termination event will come.
      done.run();
      GENERATING.set(project, null);
      throw e;
    }

    // Opened only after a successful start, so it is closed exactly once, in processTerminated.
    BackgroundTaskUtil.syncPublisher(BatchFileChangeListener.TOPIC)
      .batchChangeStarted(project, JavaScriptBundle.message("project.generation"));

    handler.addProcessListener(new ProcessAdapter() {
      @Override
      public void processTerminated(@NotNull ProcessEvent event) {
        // Synchronous recursive refresh so files written by the generator are visible before the
        // callback runs.
        baseDir.refresh(false, true);
        baseDir.getChildren();
        // Marks the end of the run in the console as system output.
        handler.notifyTextAvailable("Done\n", ProcessOutputTypes.SYSTEM);
        done.run();

        // Cleared before the callback, so isGenerating is already false while postInstall runs.
        GENERATING.set(project, null);
        if (callback != null) {
          callback.run();
        }
        // Closes the batch opened after the process started.
        BackgroundTaskUtil.syncPublisher(BatchFileChangeListener.TOPIC).batchChangeCompleted(project);
      }
    });

    // The console is opened later on the EDT while the handler is returned at once; the process
    // may already be running or even finished.
    ApplicationManager.getApplication().invokeLater(() -> NodeCommandLineUtil.showConsole(handler, ID, project, List.of(filters), title));
    return handler;
  }

  private static @NotNull ProcessHandler startProcessHandler(
    @NotNull NodeJsInterpreter node,
    @NotNull NodePackage pkg,
    @NotNull Function<? super @NotNull NodePackage, String> binFilePathProvider,
    @NotNull File workingDir,
    @NotNull Project project,
    String[] args
  ) throws ExecutionException {

    // PTY is turned off when the system property is set to true or a screen reader is active.
    boolean noPty = Boolean.getBoolean("npm.project.generators.ConsoleViewImpl") || ScreenReader.isActive();
    NodeTargetRun targetRun = new NodeTargetRun(
      node, project, null, NodeTargetRunOptionsKt.targetRunOptions(noPty)
    );
    TargetedCommandLineBuilder commandLine = targetRun.getCommandLineBuilder();
    // Three cases: an npx package configures the npx binary package, then adds its own arguments;
    // an npm package configures the run itself; any other package runs the bin path from the
    // provider, mapped to the target's path form.
    if (pkg instanceof NpxNodePackage npxPkg) {
      NpmNodePackage npxBinaryFilePackage = npxPkg.getNpxBinaryFilePackageOrThrow(node);
      npxBinaryFilePackage.configureNpmPackage(targetRun);
      commandLine.addParameters(npxPkg.blockingGetArguments(node));
    }
    else if (pkg instanceof NpmNodePackage) {
      ((NpmNodePackage)pkg).configureNpmPackage(targetRun);
    }
    else {
      commandLine.addParameter(targetRun.path(binFilePathProvider.fun(pkg)));
    }
    // Generator arguments always follow the package-specific ones, e.g. npx arguments first and
    // then generatorArgs.
    commandLine.addParameters(args);
    // Mapped through the target run so the path fits the interpreter's environment, such as a WSL
    // interpreter.
    commandLine.setWorkingDirectory(targetRun.path(workingDir.getPath()));
    // Throws ExecutionException if the process cannot be launched; generate handles it.
    return targetRun.startProcess();
  }

  @Override
  public void generateProject(@NotNull final Project project, @NotNull final VirtualFile baseDir, @NotNull final Settings settings, @NotNull final Module module) {
    NodeJsInterpreter node = settings.myInterpreterRef.resolve(project);
    // Relies on the ref from the wizard resolving for this project.
    assert node != null;

    // Set before waiting for the project to open and the interpreter to install, so isGenerating
    // is true during that wait as well.
    GENERATING.set(project, true);

    StartupManager.getInstance(project).runAfterOpened(
      () -> NodeJsDownloadService.getInstance().ensureInstalled(null, node, installedInterpreter -> {
        // ensureInstalled may hand back a different interpreter, such as a freshly downloaded one;
        // a new ref is then made for it, otherwise the wizard's ref is kept.
        NodeJsInterpreterRef interpreterRef = installedInterpreter == node ? settings.myInterpreterRef : NodeJsInterpreterRef.create(installedInterpreter);
        NodeJsInterpreterManager.getInstance(project).setInterpreterRef(interpreterRef);
        // Moved to a pooled thread because generate asserts a background thread.
        ApplicationManager.getApplication().executeOnPooledThread(
          () -> {
            try {
              generateApp(installedInterpreter, settings, baseDir, project);

              // Queued right after the process starts, so module customization does not wait for
              // the generator to finish.
              ApplicationManager.getApplication().invokeLaterOnWriteThread(() -> {
                ModifiableRootModel modifiableModel = ModuleRootManager.getInstance(module).getModifiableModel();
                ContentEntry contentEntry = MarkRootsManager.findContentEntry(modifiableModel, baseDir);
                customizeModule(baseDir, contentEntry);
                // The root model is committed inside a write action, then the project is saved.
                ApplicationManager.getApplication().runWriteAction(() -> modifiableModel.commit());
                project.save();
              });
            }
            catch (ExecutionException e) {
              // Start failures reach the user as an error notification; GENERATING was already
              // cleared in generate's catch block.
              getNotificationGroup()
                .createNotification(
                  JavaScriptBundle.message("notification.title.cannot.generate", getName()),
                  StringUtil.notNullize(StringUtil.getMessage(e)), NotificationType.ERROR
                )
                .notify(project);
              LOG.warn(e);
            }
          });
      }));
  }

  @Override
  public void configureModule(@NotNull Module module, @NotNull VirtualFile baseDir, @NotNull Settings settings) {
    // Module configuration reuses the full generation flow with the module's project.
    generateProject(module.getProject(), baseDir, settings, module);
  }

  protected @NotNull NotificationGroup getNotificationGroup() {
    // Looks the group up by NOTIFICATION_GROUP_NAME on every call.
    NotificationGroup notificationGroup = NotificationGroupManager.getInstance().getNotificationGroup(NOTIFICATION_GROUP_NAME);
    if (notificationGroup == null) {
      throw new AssertionError("Cannot find notificationGroup '" + NOTIFICATION_GROUP_NAME + "'");
    }
    return notificationGroup;
  }

  @Override
  public @NotNull ProjectGeneratorPeer<Settings> createPeer() {
    return new NpmPackageGeneratorPeer();
  }

  protected @NotNull File workingDir(Settings settings, @NotNull VirtualFile baseDir) {
    // Each call with temp generation enabled creates a new temporary directory, so generateApp
    // calls it only once per run.
    return generateInTemp() ? Files.createTempDir() : VfsUtilCore.virtualToIoFile(baseDir);
  }

  /**
   * When overridden to return true, the generator runs in a temp directory and postInstall copies
   * its output into baseDir.
   */
  protected boolean generateInTemp() {
    return false;
  }

  /**
   * Extra project-path check; null means valid. validate calls it last and only when a root path
   * is known.
   */
  protected @NlsContexts.DialogMessage @Nullable String validateProjectPath(@NotNull String path) {
    return null;
  }

  public static boolean isGenerating(@NotNull Project project) {
    // The identity comparison holds because the autoboxed true stored in GENERATING is
    // Boolean.TRUE; a missing or null value gives false.
    return GENERATING.get(project) == Boolean.TRUE;
  }

  /**
   * Inner class, so it can call the generator's hooks such as packageNames and getNpxCommands.
   */
  public class NpmPackageGeneratorPeer implements ProjectGeneratorPeer<Settings> {
    private final JPanel myPanel;
    private final @NotNull List<String> myPackageNames;
    private final @NotNull @NlsSafe String myPresentablePackageName;
    private NodeJsInterpreterField myInterpreterField;
    private NodePackageField myPackageField;
    /**
     * Returns null until buildUI installs a supplier, so validate skips the path checks before
     * that.
     */
    private Supplier<String> myProjectRootPathSupplier = () -> null;

    /**
     * Package names and label must be set before createPanel, because createAndInitPackageField
     * reads them.
     */
    public NpmPackageGeneratorPeer() {
      myPackageNames = packageNames();
      myPresentablePackageName = presentablePackageName();
      myPanel = createPanel();
    }

    protected NodePackageField getPackageField() {
      return myPackageField;
    }

    protected JPanel createPanel() {
      // Built against the default project, since the new project does not exist yet while the
      // wizard is open.
      myInterpreterField = createAndInitInterpreterField(ProjectManager.getInstance().getDefaultProject());
      myPackageField = createAndInitPackageField(myInterpreterField);

      final JPanel panel = new JPanel(new VerticalFlowLayout());
      final LabeledComponent<?> interpreterComponent = LabeledComponent.create(myInterpreterField,
                                                                               NodeJsInterpreterField.getLabelTextForComponent(),
                                                                               BorderLayout.WEST);
      final LabeledComponent<?> packageComponent = LabeledComponent.create(myPackageField,
                                                                           myPresentablePackageName,
                                                                           BorderLayout.WEST);
      // Anchoring aligns the package label with the interpreter label.
      packageComponent.setAnchor(interpreterComponent);

      panel.add(interpreterComponent);
      panel.add(packageComponent);
      return panel;
    }

    private @NotNull NodeJsInterpreterField createAndInitInterpreterField(Project project) {
      final NodeDownloadableInterpreterType downloadableInterpreterType = NodeDownloadableInterpreterType.getInstance();
      // The downloadable option is offered only when allowDownload is true and the downloadable
      // type is active.
      final boolean useDownloadableInterpreterField = allowDownload() && downloadableInterpreterType.isActive();
      final NodeJsInterpreterField field = new NodeJsInterpreterField(project, true, useDownloadableInterpreterField) {
        @Override
        public boolean isDefaultProjectInterpreterField() {
          return true;
        }
      };

      if (useDownloadableInterpreterField) {
        // Preselects the first interpreter offered by the downloadable type.
        field.setInterpreterRef(NodeJsInterpreterRef.create(
          downloadableInterpreterType.getInterpreters().iterator().next()
        ));
      }
      else {
        // Otherwise preselects the interpreter configured for the given project, here the default
        // project.
        final NodeJsInterpreterManager nodeJsInterpreterManager = NodeJsInterpreterManager.getInstance(project);
        field.setInterpreterRef(
          nodeJsInterpreterManager.getInterpreterRef()
        );
      }

      return field;
    }

    protected @NotNull NodePackageField createAndInitPackageField(@NotNull NodeJsInterpreterField interpreterField) {
      final List<NpxCommand> npxCommands = getNpxCommands();
      // Reads myInterpreterField, so it must be called after that field is assigned, as
      // createPanel does.
      final NodePackageField field = new NodePackageField(myInterpreterField, new NpxPackageDescriptor(myPackageNames, npxCommands), null);

      // Captured once; later interpreter changes do not affect the default chosen below.
      final NodeJsInterpreter node = myInterpreterField.getInterpreter();
      // Disabled while the preferred package is computed off the EDT, then re-enabled on the EDT;
      // ModalityState.any lets this run while the wizard dialog is modal, and the project's
      // disposed condition skips it once the project is gone.
      field.setEnabled(false);
      ApplicationManager.getApplication().executeOnPooledThread(
        () -> {
          final NodePackage defaultPkg = calcPreferredPackage(npxCommands, node);

          ApplicationManager.getApplication().invokeLater(() -> {
            field.setEnabled(true);
            field.setSelected(defaultPkg);
          }, ModalityState.any(), interpreterField.getProject().getDisposed());
        }
      );

      return field;
    }

    private @NotNull NodePackage calcPreferredPackage(@NotNull List<NpxCommand> npxCommands, @Nullable NodeJsInterpreter interpreter) {
      // The first npx command wins if it is available for the interpreter; otherwise the package
      // is searched for by name.
      NpxCommand npxCommand = ContainerUtil.getFirstItem(npxCommands);
      if (npxCommand != null) {
        NpxNodePackage npxPackage = NpxPackageDescriptor.createIfAvailable(interpreter, npxCommand);
        if (npxPackage != null) {
          return npxPackage;
        }
      }
      return NodePackage.findPreferredPackage(myInterpreterField.getProject(), myPackageNames, interpreter);
    }

    @Override
    public @NotNull JComponent getComponent(@NotNull TextFieldWithBrowseButton myLocationField, @NotNull Runnable checkValid) {
      return myPanel;
    }

    @Override
    public void buildUI(@NotNull final SettingsStep settingsStep) {
      // When the step exposes a module location, validation reads the chosen content root from it.
      ModuleNameLocationSettings moduleNameLocationSettings = settingsStep.getModuleNameLocationSettings();
      if (moduleNameLocationSettings != null) {
        myProjectRootPathSupplier = moduleNameLocationSettings::getModuleContentRoot;
      }

      settingsStep.addSettingsField(NodeJsInterpreterField.getLabelTextForComponent(), myInterpreterField);
      // Mnemonic ampersands are replaced in the label text for this field.
      settingsStep.addSettingsField(UIUtil.replaceMnemonicAmpersand(myPresentablePackageName), myPackageField);

      addExtraFields(settingsStep);

      // Customizers are looked up by this generator's id and may add more fields after the
      // subclass's own.
      ProjectGeneratorSettingsCustomizer customizer = ProjectGeneratorSettingsCustomizer.getCustomizer(getId());
      if (customizer != null) {
        customizer.addExtraFields(settingsStep);
      }
    }

    protected void addExtraFields(@NotNull SettingsStep settingsStep) {
    }

    @Override
    public @NotNull Settings getSettings() {
      // Builds a new snapshot from the current field values on every call.
      return new Settings(myInterpreterField.getInterpreterRef(), myPackageField.getSelectedRef(), myPackageField.getSelected());
    }

    @Override
    public @Nullable ValidationInfo validate() {
      final NodeJsInterpreter interpreter = myInterpreterField.getInterpreter();
      if (interpreter == null) {
        return new ValidationInfo(
          JavaScriptBundle.message("dialog.message.node.interpreter.unspecified.error.text"), myInterpreterField
        );
      }

      String projectRootPath = myProjectRootPathSupplier.get();

      if (projectRootPath != null) {
        String validateInterpreterMessage = validateInterpreterIsSuitableForProjectPath(interpreter, projectRootPath);
        if (validateInterpreterMessage != null) {
          return new ValidationInfo(validateInterpreterMessage, myInterpreterField);
        }
      }

      final String interpreterError = interpreter.validate(null);
      if (interpreterError != null) {
        return new ValidationInfo(interpreterError, myInterpreterField);
      }

      final NodePackage pkg = myPackageField.getSelected();
      final String packageError = pkg.validateAndGetErrorMessage(
        UIUtil.replaceMnemonicAmpersand(myPresentablePackageName),
        null,
        interpreter
      );
      if (packageError != null) {
        return new ValidationInfo(packageError, myPackageField);
      }

      String projectError = projectRootPath != null ? validateProjectPath(projectRootPath) : null;
      if (projectError != null) {
        // Not tied to a component, since the path field is not owned by this peer.
        return new ValidationInfo(projectError);
      }

      return null;
    }

    private static @Nullable @Nls String validateInterpreterIsSuitableForProjectPath(@NotNull NodeJsInterpreter interpreter, @NotNull String projectRootPath) {
      // Only on Windows: a project root given as a WSL UNC path needs a WSL interpreter from the
      // same distribution, e.g. a root under distribution Ubuntu needs an interpreter whose
      // distribution id is Ubuntu.
      if (SystemInfo.isWindows) {
        WslPath projectRootWslPath = WslPath.parseWindowsUncPath(projectRootPath);
        if (projectRootWslPath != null) {
          if (!(interpreter instanceof WslNodeInterpreter)) {
            return JavaScriptBundle.message("dialog.message.node.interpreter.must.be.located.in.wsl");
          }
          if (!projectRootWslPath.getDistributionId().equals(((WslNodeInterpreter)interpreter).getWslDistributionId())) {
            return JavaScriptBundle.message("dialog.message.node.interpreter.is.located.in.another.wsl.distribution");
          }
        }
      }
      return null;
    }

    @Override
    public boolean isBackgroundJobRunning() {
      // This peer always reports no background job, even while the package field is being filled.
      return false;
    }

    @Override
    public void addSettingsListener(@NotNull final SettingsListener listener) {
      // Each interpreter or package change revalidates and reports the result to the listener.
      myInterpreterField.addChangeListener(newInterpreter -> listener.stateChanged(validate() == null));

      myPackageField.addSelectionListener(newPackage -> listener.stateChanged(validate() == null));

      // Reports the current state once at registration, before any change happens.
      listener.stateChanged(validate() == null);
    }
  }

  /**
   * If true, the download option is offered for the node.js interpreter when NodeDownloadableInterpreterType is active
   */
  protected boolean allowDownload() {
    // Default allows offering the download option; subclasses return false to show only existing
    // interpreters.
    return true;
  }
}
