/*
 * A Node.js interpreter known only by the path of its executable. findOnPath returns the first
 * executable file named node or node.exe in the PATH folders. validate checks the same two
 * conditions on the stored path, and toString gives the path, which is what NodeJsInterpreterField
 * shows and compares.
 */
package com.intellij.javascript.nodejs.interpreter.local;

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;

/**
 * A Node.js executable of this machine.
 */
public class NodeJsLocalInterpreter implements NodeJsInterpreter {
  private final String myPath;

  public NodeJsLocalInterpreter(@NotNull String path) {
    myPath = path;
  }

  /**
   * The executable named "node" in a folder of the PATH, or null.
   */
  public static @Nullable NodeJsLocalInterpreter findOnPath() {
    String path = System.getenv("PATH");
    if (path == null) return null;
    // Folders are tried in PATH order, and node before node.exe within each; with PATH /a:/b, a
    // node in /b is found only if /a holds neither.
    for (String dir : path.split(File.pathSeparator)) {
      for (String name : new String[]{"node", "node.exe"}) {
        File file = new File(dir, name);
        if (file.isFile() && file.canExecute()) return new NodeJsLocalInterpreter(file.getAbsolutePath());
      }
    }
    return null;
  }

  public @NotNull String getInterpreterSystemDependentPath() {
    return myPath;
  }

  @Override
  public @Nullable String validate(@Nullable Project project) {
    File file = new File(myPath);
    // Any non-null result is a reason the interpreter cannot run; for example, a path naming a
    // folder fails isFile.
    return file.isFile() && file.canExecute() ? null : "Node.js is not found at " + myPath;
  }

  @Override
  public String toString() {
    return myPath;
  }
}
