/*
 * Installs the Node.js runtime and the dependencies of every accepted package.json so a project
 * can be inspected from the command line. configureEnvironment installs a downloadable interpreter
 * when one is available. configureProject runs npm install for each package.json in turn, using
 * the project's interpreter and npm package. Each install streams its output to the context logger
 * and must finish before the next one starts. After each install the folder is refreshed, so the
 * files npm wrote become visible. Progress and messages go through the context's indicator and
 * logger.
 */
package com.intellij.javascript.nodejs;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configuration.EnvironmentVariablesData;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.ide.CommandLineInspectionProgressReporter;
import com.intellij.ide.CommandLineInspectionProjectConfigurator;
import com.intellij.javascript.nodejs.execution.NodeTargetRun;
import com.intellij.javascript.nodejs.execution.NodeTargetRunOptions;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager;
import com.intellij.javascript.nodejs.interpreter.download.NodeDownloadableInterpreterType;
import com.intellij.javascript.nodejs.interpreter.download.NodeJsDownloadService;
import com.intellij.javascript.nodejs.interpreter.download.NodeJsDownloadableInterpreter;
import com.intellij.javascript.nodejs.npm.NpmManager;
import com.intellij.javascript.nodejs.packageJson.PackageJsonFileManager;
import com.intellij.javascript.nodejs.util.NodePackageRef;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmCommand;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmRunProfileState;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

/**
 * The string from getName and the bundle text from getDescription identify this configurator; both
 * are fixed and do not depend on the project.
 */
public class NodeJsCommandLineInspectionProjectConfigurator implements CommandLineInspectionProjectConfigurator {
  @Override
  public @NotNull String getName() {
    return "nodejs";
  }

  @Override
  public @NotNull @Nls(capitalization = Nls.Capitalization.Sentence) String getDescription() {
    return JavaScriptBundle.message("js.commandline.configure.nodejs");
  }

  @Override
  public void configureEnvironment(@NotNull ConfiguratorContext context) {
    // Only the first interpreter of the list is installed. An empty list leaves the environment as
    // it is.
    List<NodeJsDownloadableInterpreter> interpreters = NodeDownloadableInterpreterType.getInstance().getInterpretersIfActive();
    if (!interpreters.isEmpty()) {
      NodeJsDownloadService.Handler.install(interpreters.get(0), null);
    }
  }

  @Override
  public void configureProject(@NotNull Project project, @NotNull ConfiguratorContext context) {
    CommandLineInspectionProgressReporter logger = context.getLogger();

    Set<VirtualFile> packageJsons = PackageJsonFileManager.getInstance(project).getValidPackageJsonFiles();
    // The count includes files that the filter rejects further down, so it can be larger than the
    // number of installs actually run.
    context.getLogger().reportMessage(1, "Detected " + packageJsons.size() + " package.json files under the project to install dependencies");
    // A double, so the division below yields a fraction. With 4 files the fractions set are 0,
    // 0.25, 0.5 and 0.75, while integer division would keep them all at 0.
    double done = 0;
    ProgressIndicator indicator = context.getProgressIndicator();
    indicator.setIndeterminate(false);
    for (VirtualFile packageJson : packageJsons) {
      indicator.setFraction(done / packageJsons.size());
      done++;
      // Files the filter does not accept are skipped, yet they still count toward progress.
      if (!context.getVirtualFilesFilter().test(packageJson)) {
        logger.reportMessage(2, "File " + packageJson + " is skipped");
        continue;
      }
      try {
        // The interpreter and the npm package reference are resolved again for each file rather
        // than once before the loop.
        NodeJsInterpreter interpreter = NodeJsInterpreterManager.getInstance(project).getInterpreterRef().resolveNotNull(project);
        NodePackageRef npmPkgRef = NpmManager.getInstance(project).getPackageRef();
        NodeTargetRun run = new NodeTargetRun(interpreter, project, null, NodeTargetRunOptions.of(false));
        // Builds an npm install command for this package.json, with no extra arguments and the
        // default environment variables.
        NpmRunProfileState.configureCommandLine(run, "", npmPkgRef, packageJson.getPath(), NpmCommand.INSTALL, List.of(), "", EnvironmentVariablesData.DEFAULT, null);
        OSProcessHandler handler = run.startProcessEx().getProcessHandler();
        handler.addProcessListener(new ProcessAdapter() {
          @Override
          public void onTextAvailable(@NotNull ProcessEvent event, @NotNull Key outputType) {
            // Output of every type, stdout and stderr alike, is forwarded line by line at message
            // level 3.
            logger.reportMessage(3, event.getText());
          }
        });
        // startNotify begins delivering process events to the listener added above. waitFor then
        // blocks until npm exits, so installs never overlap.
        handler.startNotify();
        handler.waitFor();
        // A synchronous, recursive refresh of the package.json folder makes the node_modules that
        // npm wrote visible in the VFS.
        packageJson.getParent().refresh(false, true);
      }
      catch (ExecutionException e) {
        // A failure is logged and the loop moves on, so one broken package.json does not stop the
        // others.
        logger.reportMessage(1, "Error while running npm install: " + e.getMessage());
      }
    }
  }
}
