/*
 * Helpers for titling and running Node.js start-up work. withBackgroundProgress logs the title at
 * info level and then runs the computation on the calling thread. It returns the computation's
 * result, or lets its exception of type E reach the caller unchanged, and shows no progress
 * indicator.
 */
package com.intellij.javascript.nodejs.execution;

import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ThrowableComputable;
import org.jetbrains.annotations.NotNull;

/**
 * Starting Node.js processes with a progress title.
 */
public final class NodeProgressUtil {
  private static final Logger LOG = Logger.getInstance(NodeProgressUtil.class);

  public static @NotNull String starting(@NotNull String name) {
    // The name is put into the localized node.progress.starting message.
    return JavaScriptBundle.message("node.progress.starting", name);
  }

  public static <T, E extends Throwable> T withBackgroundProgress(@NotNull Project project, @NotNull String title,
                                                                  @NotNull ThrowableComputable<T, E> computable) throws E {
    LOG.info(title);
    return computable.compute();
  }
}
