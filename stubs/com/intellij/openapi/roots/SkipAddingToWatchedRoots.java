// Stand-in for the IDE platform's SkipAddingToWatchedRoots: a contributor whose roots the file watcher leaves out.
package com.intellij.openapi.roots;

public interface SkipAddingToWatchedRoots {
}
