/*
 * Adds a filter and a toggle for component usages to the usage view. The single active rule hides
 * JSComponentUsage entries while the project's isShowComponentUsages option is off, and leaves
 * every other kind of usage visible. The toggle action reads and writes that same option, so
 * flipping it changes what the rule shows. The toggle is offered only when the current data
 * context holds a PSI file that counts as a component.
 */
package com.intellij.lang.javascript.findUsages

import com.intellij.icons.AllIcons
import com.intellij.ide.DataManager
import com.intellij.lang.javascript.JavaScriptBundle
import com.intellij.lang.javascript.hints.JSComponentUsageProvider
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.project.Project
import com.intellij.usages.Usage
import com.intellij.usages.UsageTarget
import com.intellij.usages.UsageView
import com.intellij.usages.impl.actions.RuleAction
import com.intellij.usages.rules.UsageFilteringRule
import com.intellij.usages.rules.UsageFilteringRuleProvider

class JSComponentUsageFilteringRuleProvider : UsageFilteringRuleProvider {
  override fun getActiveRules(project: Project): Array<UsageFilteringRule> {
    return arrayOf<UsageFilteringRule>(object : UsageFilteringRule {
      override fun isVisible(usage: Usage, targets: Array<UsageTarget>): Boolean {
        if (usage !is JSComponentUsage) return true
        // The option is read through the global data context each time the rule is asked, so it
        // follows the current setting.
        return JavaScriptFindUsagesConfiguration.getFindUsagesOptions(project, DataManager.getInstance().dataContext).isShowComponentUsages
      }
    })
  }

  override fun createFilteringActions(view: UsageView): Array<AnAction> {
    // Reads the data context of the focused component rather than the view; when there is no file,
    // or the file is not a component, no actions are added.
    DataManager.getInstance()
      .dataContext
      .getData(CommonDataKeys.PSI_FILE)
      ?.takeIf { JSComponentUsageProvider.isComponent(it) }
    ?: return emptyArray()
    return arrayOf<AnAction>(JSSearchForComponentUsageAction())
  }

  class JSSearchForComponentUsageAction()
    : RuleAction(JavaScriptBundle.message("action.JavaScript.SearchForComponentUsageAction.text"), AllIcons.Nodes.Tag) {
    /**
     * Without a project the toggle shows as off.
     */
    override fun getOptionValue(e: AnActionEvent): Boolean {
      val project = e.project ?: return false
      return JavaScriptFindUsagesConfiguration.getFindUsagesOptions(project, e.dataContext).isShowComponentUsages
    }

    /**
     * Writes to the same options object that the filtering rule reads.
     */
    override fun setOptionValue(e: AnActionEvent, value: Boolean) {
      val project = e.project ?: return
      JavaScriptFindUsagesConfiguration.getFindUsagesOptions(project, e.dataContext).isShowComponentUsages = value
    }

    companion object {
      const val ACTION_ID = "JavaScript.SearchForComponentUsageAction"
    }
  }
}
