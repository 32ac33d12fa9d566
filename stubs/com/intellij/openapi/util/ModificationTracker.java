// Stand-in for the IDE platform's ModificationTracker: a count that grows with each change it tracks.
package com.intellij.openapi.util;

@FunctionalInterface
public interface ModificationTracker {
  long getModificationCount();
}
