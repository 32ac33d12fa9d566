package com.intellij.lang.javascript.boilerplate;

import com.intellij.execution.ExecutionException;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.npm.NpmNodePackage;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.javascript.nodejs.util.NodePackageDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The generator packages a project generator offers: its npx commands (run from the npm registry with the npm
 * of the interpreter), then the generator packages installed in node_modules.
 */
public class NpxPackageDescriptor extends NodePackageDescriptor {
  private final List<NpxCommand> myCommands;

  public NpxPackageDescriptor(@NotNull List<String> names, @NotNull List<NpxCommand> commands) {
    super(names, Map.of(), null);
    myCommands = commands;
  }

  @Override
  public @NotNull List<NodePackage> listAvailable(@NotNull Project project, @Nullable NodeJsInterpreter interpreter,
                                                  @Nullable VirtualFile contextFileOrDirectory, boolean directDependenciesInsideProject) {
    List<NodePackage> result = new ArrayList<>();
    // Commands come first, each only when a global npm is found; installed packages follow.
    for (NpxCommand command : myCommands) {
      NpxNodePackage pkg = createIfAvailable(interpreter, command);
      if (pkg != null) result.add(pkg);
    }
    result.addAll(super.listAvailable(project, interpreter, contextFileOrDirectory, directDependenciesInsideProject));
    return result;
  }

  /** The npx package of [command], or null when the interpreter has no npm to run it with. */
  public static @Nullable NpxNodePackage createIfAvailable(@Nullable NodeJsInterpreter interpreter, @NotNull NpxCommand command) {
    // Without a global npm package there is nothing to run npx with, so the result is null.
    NpmNodePackage npm = findNpm(interpreter);
    // The package path is npm's folder, not the generator's; the generator is named by the
    // command.
    return npm != null ? new NpxNodePackage(command, npm.getSystemIndependentPath()) : null;
  }

  private static @Nullable NpmNodePackage findNpm(@Nullable NodeJsInterpreter interpreter) {
    File dir = findGlobalPackage(interpreter, "npm");
    return dir != null ? new NpmNodePackage(dir.getPath()) : null;
  }

  /**
   * A generator run through npx: the package fetched from the registry and its command.
   */
  public static final class NpxCommand {
    private final String myPackageName;
    private final String myCommand;

    public NpxCommand(@NotNull String packageName, @NotNull String command) {
      myPackageName = packageName;
      myCommand = command;
    }

    public @NotNull String getPackageName() {
      return myPackageName;
    }

    public @NotNull String getCommand() {
      return myCommand;
    }
  }

  /**
   * The package field's entry for an npx command: its folder is the npm that runs it with "npm exec".
   */
  public static final class NpxNodePackage extends NodePackage {
    private final NpxCommand myCommand;

    public NpxNodePackage(@NotNull NpxCommand command, @NotNull String npmPath) {
      super(npmPath);
      myCommand = command;
    }

    public @NotNull NpmNodePackage getNpxBinaryFilePackageOrThrow(@NotNull NodeJsInterpreter interpreter) throws ExecutionException {
      // npm is looked up again for the interpreter of the run, which may differ from the one this
      // package was made with.
      NpmNodePackage npm = findNpm(interpreter);
      if (npm == null) throw new ExecutionException("No npm found for " + interpreter);
      return npm;
    }

    public @NotNull List<String> blockingGetArguments(@NotNull NodeJsInterpreter interpreter) {
      // --yes skips npm's install prompt, and '--' keeps the command's own options from being read
      // by npm.
      return List.of("exec", "--yes", "--package=" + myCommand.getPackageName(), "--", myCommand.getCommand());
    }

    @Override
    public boolean equals(Object o) {
      // Only the command text counts, not the package name or npm path, so two entries with one
      // command are equal.
      return o instanceof NpxNodePackage other && other.myCommand.myCommand.equals(myCommand.myCommand);
    }

    @Override
    public int hashCode() {
      return myCommand.myCommand.hashCode();
    }

    @Override
    public String toString() {
      // This text is how the entry reads.
      return "npx " + myCommand.getCommand();
    }
  }
}
