// Stand-in for the IDE platform's FileTypeManagerEx: the file names and patterns of the file types plugin.xml
// declares (the fileNames, patterns and extensions of a fileType extension).
package com.intellij.openapi.fileTypes.ex;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.impl.ApplicationImpl;
import com.intellij.openapi.fileTypes.ExactFileNameMatcher;
import com.intellij.openapi.fileTypes.FileNameMatcher;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.WildcardFileNameMatcher;
import com.intellij.serviceContainer.ExtensionBean;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public final class FileTypeManagerEx {
  private static final FileTypeManagerEx INSTANCE = new FileTypeManagerEx();

  public static @NotNull FileTypeManagerEx getInstanceEx() {
    return INSTANCE;
  }

  public @NotNull List<FileNameMatcher> getAssociations(@NotNull FileType type) {
    List<FileNameMatcher> result = new ArrayList<>();
    ApplicationImpl application = (ApplicationImpl)ApplicationManager.getApplication();
    for (ExtensionBean bean : application.getPluginXml().getExtensions()) {
      if (bean.getExtensionPoint().equals("com.intellij.fileType") && application.getExtension(bean) == type) {
        result.addAll(matchers(bean, true));
      }
    }
    return result;
  }

  /** The file type whose file names or patterns (not extensions) accept the name. */
  public @Nullable FileType getFileTypeByFileName(@NotNull String name) {
    ApplicationImpl application = (ApplicationImpl)ApplicationManager.getApplication();
    for (ExtensionBean bean : application.getPluginXml().getExtensions()) {
      if (bean.getExtensionPoint().equals("com.intellij.fileType") &&
          matchers(bean, false).stream().anyMatch(matcher -> matcher.acceptsCharSequence(name))) {
        return (FileType)application.getExtension(bean);
      }
    }
    // No match gives null here, unlike the platform, which returns UnknownFileType.INSTANCE and
    // also matches by extension.
    return null;
  }

  private static List<FileNameMatcher> matchers(ExtensionBean bean, boolean withExtensions) {
    List<FileNameMatcher> result = new ArrayList<>();
    for (String name : split(bean.getAttributes().get("fileNames"))) result.add(new ExactFileNameMatcher(name));
    for (String pattern : split(bean.getAttributes().get("patterns"))) result.add(new WildcardFileNameMatcher(pattern));
    if (withExtensions) {
      // Extensions become WildcardFileNameMatcher on "*.ext" here; the platform gives
      // ExtensionFileNameMatcher for them.
      for (String extension : split(bean.getAttributes().get("extensions"))) result.add(new WildcardFileNameMatcher("*." + extension));
    }
    return result;
  }

  private static List<String> split(@Nullable String names) {
    return names == null || names.isEmpty() ? List.of() : List.of(names.split(";"));
  }
}
