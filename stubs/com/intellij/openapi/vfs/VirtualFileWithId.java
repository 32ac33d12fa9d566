// Stand-in for the IDE platform's VirtualFileWithId: a file with a number that names it in this process.
package com.intellij.openapi.vfs;

public interface VirtualFileWithId {
  int getId();
}
