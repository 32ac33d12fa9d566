// Stand-in for the IDE platform's ExtensionPointName: the extensions plugin.xml declares for a point.
package com.intellij.openapi.extensions;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.impl.ApplicationImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.impl.ProjectImpl;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public final class ExtensionPointName<T> {
  private final String myName;

  public ExtensionPointName(@NotNull String name) {
    myName = name;
  }

  public static <T> @NotNull ExtensionPointName<T> create(@NotNull String name) {
    return new ExtensionPointName<>(name);
  }

  public @NotNull String getName() {
    return myName;
  }

  /** The extensions of a project-level point, made for the project. */
  @SuppressWarnings("unchecked")
  public @NotNull List<T> getExtensionsIfPointIsRegistered(@NotNull Project project) {
    return (List<T>)((ProjectImpl)project).getExtensions(myName);
  }

  @SuppressWarnings("unchecked")
  public @NotNull List<T> getExtensionList() {
    return (List<T>)((ApplicationImpl)ApplicationManager.getApplication()).getExtensions(myName);
  }

  /** The stand-in loads no plug-in after the start, so the extensions of a point never change and the listener is never told. */
  public void addExtensionPointListener(@NotNull ExtensionPointAdapter<T> listener, @NotNull com.intellij.openapi.Disposable parent) {
  }

  public <V extends T> V findExtension(@NotNull Class<V> instanceOf) {
    return getExtensionList().stream().filter(instanceOf::isInstance).map(instanceOf::cast).findFirst().orElse(null);
  }
}
