// Stand-in for the IDE platform's FileUtil: file helpers over java.nio.
package com.intellij.openapi.util.io;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public final class FileUtil {
  public static @NotNull File createTempFile(@NotNull String prefix, @NotNull String suffix) throws IOException {
    File file = Files.createTempFile(prefix, suffix).toFile();
    file.deleteOnExit();
    return file;
  }

  public static void writeToFile(@NotNull File file, @NotNull String text) throws IOException {
    Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
  }

  public static @NotNull String loadFile(@NotNull File file, @NotNull Charset charset) throws IOException {
    return Files.readString(file.toPath(), charset);
  }

  /** Whether two paths name the same file, compared as written with one kind of separator. */
  public static boolean pathsEqual(@Nullable String path1, @Nullable String path2) {
    // Case-sensitive, with no canonicalizing; the platform compares canonical paths and ignores
    // case where the file system does.
    if (path1 == null || path2 == null) return path1 == path2;
    return toSystemIndependentName(path1).equals(toSystemIndependentName(path2));
  }

  public static @NotNull String toSystemDependentName(@NotNull String path) {
    return path.replace('/', File.separatorChar);
  }

  public static @NotNull String toSystemIndependentName(@NotNull String path) {
    return path.replace('\\', '/');
  }

  public static boolean isAbsolute(@NotNull String path) {
    // Judged by the text alone on every system, unlike the platform, which asks java.io.File: here
    // "/x" counts on Windows and "C:x" on Unix.
    return path.startsWith("/") || path.startsWith("\\") || path.length() > 2 && path.charAt(1) == ':';
  }

  /** The names of a path, split at its separators. */
  public static @NotNull List<String> splitPath(@NotNull String path) {
    List<String> result = new ArrayList<>();
    for (String name : path.split("[/\\\\]")) {
      if (!name.isEmpty()) result.add(name);
    }
    return result;
  }

  /** The path with '/' separators, "." and "name/.." taken out. */
  public static @NotNull String toCanonicalPath(@NotNull String path) {
    Deque<String> names = new ArrayDeque<>();
    for (String name : splitPath(path)) {
      if (name.equals("..") && !names.isEmpty() && !names.peekLast().equals("..")) names.removeLast();
      else if (!name.equals(".")) names.addLast(name);
    }
    return (path.startsWith("/") ? "/" : "") + String.join("/", names);
  }

  /** Whether [file] is [ancestor] or under it (strictly under it when [strict]). */
  public static boolean isAncestor(@NotNull String ancestor, @NotNull String file, boolean strict) {
    String a = toCanonicalPath(toSystemIndependentName(ancestor)), f = toCanonicalPath(toSystemIndependentName(file));
    return f.equals(a) ? !strict : f.startsWith(a.endsWith("/") ? a : a + "/");
  }

  /** The path with the user home replaced by "~". */
  public static @NotNull String getLocationRelativeToUserHome(@NotNull String path, boolean unixOnly) {
    // unixOnly is ignored; the platform leaves the path unchanged on Windows when it is true.
    String home = System.getProperty("user.home");
    return isAncestor(home, path, true) ? "~" + path.substring(home.length()) : path;
  }

  public static void copyDir(@NotNull File from, @NotNull File to) throws IOException {
    try (var paths = java.nio.file.Files.walk(from.toPath())) {
      for (var path : (Iterable<java.nio.file.Path>)paths::iterator) {
        var target = to.toPath().resolve(from.toPath().relativize(path).toString());
        if (java.nio.file.Files.isDirectory(path)) java.nio.file.Files.createDirectories(target);
        else java.nio.file.Files.copy(path, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }
}
