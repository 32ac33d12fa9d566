// Stand-in for the IDE platform's EditorEx: an editor of a file.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.vfs.VirtualFile;

public interface EditorEx extends Editor {
  VirtualFile getVirtualFile();
}
