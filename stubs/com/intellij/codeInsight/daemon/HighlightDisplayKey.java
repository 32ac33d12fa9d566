// Stand-in for the IDE platform's HighlightDisplayKey: the key of an inspection, by its short name.
package com.intellij.codeInsight.daemon;

import com.intellij.profile.codeInspection.InspectionProjectProfileManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class HighlightDisplayKey {
  private static final Map<String, HighlightDisplayKey> ourKeys = new ConcurrentHashMap<>();
  private final String myShortName;

  private HighlightDisplayKey(String shortName) {
    myShortName = shortName;
  }

  /** The key of an inspection plugin.xml declares, or null. */
  public static @Nullable HighlightDisplayKey find(@NotNull String shortName) {
    if (InspectionProjectProfileManager.findTool(shortName) == null) return null;
    return ourKeys.computeIfAbsent(shortName, HighlightDisplayKey::new);
  }

  public static @Nullable String getDisplayNameByKey(@Nullable HighlightDisplayKey key) {
    return key == null ? null : InspectionProjectProfileManager.findTool(key.myShortName).getDisplayName();
  }

  public @NotNull String getShortName() {
    return myShortName;
  }
}
