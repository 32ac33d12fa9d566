// Stand-in for the IDE platform's FileTypeManager: the file types plugin.xml declares (fileType extensions),
// by file name extension.
package com.intellij.openapi.fileTypes;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.impl.ApplicationImpl;
import com.intellij.openapi.fileTypes.ex.FileTypeManagerEx;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.serviceContainer.ExtensionBean;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Arrays;

public final class FileTypeManager {
  private static final FileTypeManager INSTANCE = new FileTypeManager();

  public static @NotNull FileTypeManager getInstance() {
    return INSTANCE;
  }

  public @Nullable FileType getFileTypeByExtension(@NotNull String extension) {
    ApplicationImpl application = (ApplicationImpl)ApplicationManager.getApplication();
    for (ExtensionBean bean : application.getPluginXml().getExtensions()) {
      String extensions = bean.getAttributes().get("extensions");
      if (bean.getExtensionPoint().equals("com.intellij.fileType") && extensions != null &&
          Arrays.asList(extensions.split(";")).contains(extension)) {
        return (FileType)application.getExtension(bean);
      }
    }
    // No match gives null, where the IDE platform returns UnknownFileType.INSTANCE.
    return null;
  }

  public @Nullable FileType getFileTypeByFile(@NotNull VirtualFile file) {
    FileType byName = FileTypeManagerEx.getInstanceEx().getFileTypeByFileName(file.getName());
    if (byName != null) return byName;
    String extension = file.getExtension();
    // Unclaimed files also give null here, not UnknownFileType.INSTANCE as in the platform.
    return extension == null ? null : getFileTypeByExtension(extension);
  }
}
