// Stand-in for the IDE platform's FileEditor: what the IDE shows for an open file.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.vfs.VirtualFile;

public interface FileEditor extends Disposable {
  VirtualFile getFile();
}
