// Stand-in for the IDE platform's ExtensionPointAdapter: told when the extensions of a point change.
package com.intellij.openapi.extensions;

public abstract class ExtensionPointAdapter<T> {
  public abstract void extensionListChanged();
}
