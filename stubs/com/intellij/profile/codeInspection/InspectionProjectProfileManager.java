// Stand-in for the IDE platform's InspectionProjectProfileManager: the project's inspection profile,
// which holds the local inspections plugin.xml declares (localInspection), each enabled unless its
// enabledByDefault attribute says false.
package com.intellij.profile.codeInspection;

import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInspection.ex.InspectionToolWrapper;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.impl.ApplicationImpl;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.serviceContainer.ExtensionBean;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public final class InspectionProjectProfileManager {
  private static final InspectionProjectProfileManager INSTANCE = new InspectionProjectProfileManager();

  /**
   * Ignores the project, unlike the platform, where each project has its own manager.
   */
  public static @NotNull InspectionProjectProfileManager getInstance(@NotNull Project project) {
    return INSTANCE;
  }

  public @NotNull Profile getCurrentProfile() {
    return new Profile();
  }

  private static List<ExtensionBean> beans() {
    ApplicationImpl application = (ApplicationImpl)ApplicationManager.getApplication();
    return application.getPluginXml().getExtensions().stream().filter(b -> b.getExtensionPoint().equals("com.intellij.localInspection")).toList();
  }

  private static String shortName(ExtensionBean bean) {
    String shortName = bean.getAttributes().get("shortName");
    if (shortName != null) return shortName;
    String className = bean.getImplementationClass();
    return className.substring(className.lastIndexOf('.') + 1).replaceAll("Inspection$", "");
  }

  public static @Nullable InspectionToolWrapper<?, ?> findTool(@NotNull String shortName) {
    for (ExtensionBean bean : beans()) {
      if (shortName(bean).equals(shortName)) {
        Object tool = ((ApplicationImpl)ApplicationManager.getApplication()).getExtension(bean);
        String displayName = bean.getAttributes().getOrDefault("displayName", shortName);
        return new InspectionToolWrapper<>(tool, shortName, displayName, bean.getAttributes().get("language"));
      }
    }
    return null;
  }

  public static final class Tools {
    private final InspectionToolWrapper<?, ?> myTool;

    Tools(InspectionToolWrapper<?, ?> tool) {
      myTool = tool;
    }

    public @NotNull InspectionToolWrapper<?, ?> getTool() {
      return myTool;
    }
  }

  public static final class Profile {
    public @NotNull List<Tools> getTools() {
      List<Tools> tools = new ArrayList<>();
      for (ExtensionBean bean : beans()) tools.add(new Tools(findTool(shortName(bean))));
      return tools;
    }

    /**
     * Ignores the element and user settings and counts a tool on unless enabledByDefault is false,
     * unlike the platform, where a missing enabledByDefault means off.
     */
    public boolean isToolEnabled(@Nullable HighlightDisplayKey key, @Nullable PsiElement element) {
      if (key == null) return false;
      return beans().stream().filter(b -> shortName(b).equals(key.getShortName()))
        .anyMatch(b -> !"false".equals(b.getAttributes().get("enabledByDefault")));
    }
  }
}
