// Stand-in for the IDE platform's Logger: warnings and errors go to stderr, info and debug only when the
// system property host.log is "info" or "debug". Under tests an error fails the test, as in the IDE.
package com.intellij.openapi.diagnostic;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Logger {
  private final String myCategory;

  private Logger(@NotNull String category) {
    myCategory = category;
  }

  public static @NotNull Logger getInstance(@NotNull Class<?> cl) {
    return new Logger(cl.getName());
  }

  public static @NotNull Logger getInstance(@NotNull String category) {
    return new Logger(category);
  }

  private static boolean enabled(String level) {
    String wanted = System.getProperty("host.log", "warn");
    return level.equals("info") ? !wanted.equals("warn") : wanted.equals("debug");
  }

  private void print(String level, @Nullable String message, @Nullable Throwable t) {
    // Only the throwable's toString is printed, with no stack trace, whereas the platform's Logger
    // logs the full trace.
    System.err.println(level + " " + myCategory + " - " + message + (t == null ? "" : ": " + t));
  }

  public boolean isDebugEnabled() {
    return enabled("debug");
  }

  /**
   * Trace is never enabled and trace drops its message, whereas the platform's Logger can turn
   * trace output on.
   */
  public boolean isTraceEnabled() {
    return false;
  }

  public void trace(@Nullable String message) {
  }

  public void debug(@Nullable String message) {
    debug(message, null);
  }

  public void debug(@Nullable String message, @Nullable Throwable t) {
    if (isDebugEnabled()) print("DEBUG", message, t);
  }

  public void info(@Nullable String message) {
    info(message, null);
  }

  public void info(@Nullable String message, @Nullable Throwable t) {
    if (enabled("info")) print("INFO", message, t);
  }

  public void warn(@Nullable String message) {
    warn(message, null);
  }

  public void warn(@NotNull Throwable t) {
    warn(t.getMessage(), t);
  }

  public void warn(@Nullable String message, @Nullable Throwable t) {
    print("WARN", message, t);
  }

  public void error(@Nullable String message) {
    error(message, null);
  }

  public void error(@NotNull Throwable t) {
    error(t.getMessage(), t);
  }

  public void error(@Nullable String message, @Nullable Throwable t) {
    print("ERROR", message, t);
    Application application = ApplicationManager.getApplication();
    if (application != null && application.isUnitTestMode()) throw new AssertionError(message, t);
  }
}
