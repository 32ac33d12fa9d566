// Stand-in for the IDE platform's UsageFilteringRuleProvider: the usage view's filters and their toggles.
package com.intellij.usages.rules;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.usages.UsageView;
import org.jetbrains.annotations.NotNull;

public interface UsageFilteringRuleProvider {
  ExtensionPointName<UsageFilteringRuleProvider> EP_NAME = ExtensionPointName.create("com.intellij.usageFilteringRuleProvider");

  UsageFilteringRule @NotNull [] getActiveRules(@NotNull Project project);

  AnAction @NotNull [] createFilteringActions(@NotNull UsageView view);
}
