// Stand-in for the IDE platform's MarkRootsManager: the content entry that holds a file.
package com.intellij.ide.projectView.actions;

import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ModifiableRootModel;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFile;

public final class MarkRootsManager {
  public static ContentEntry findContentEntry(ModifiableRootModel model, VirtualFile file) {
    for (ContentEntry entry : model.getContentEntries()) {
      if (entry.getFile() != null && FileUtil.isAncestor(entry.getFile().getPath(), file.getPath(), false)) return entry;
    }
    return null;
  }
}
