/*
 * Checks usages of a component file in other files, and renaming that follows them. Button.jsx is
 * the component. App.jsx imports it as Button and uses it as a tag and as a call. Page.jsx imports
 * it under the different name LazyButtonView, with the .jsx extension. processComponentUsages
 * collects the usages, and the filtering rule provider's toggle action hides and shows them. The
 * property js.search.for.component.usages set to "false" turns the search off, and it is cleared
 * after each test. The rename dialog's check box decides whether the importing names are renamed
 * along with the file.
 */
package com.intellij.lang.javascript.findUsages

import com.intellij.ide.DataManager
import com.intellij.lang.javascript.JSTestProject
import com.intellij.lang.javascript.JavaScriptBundle
import com.intellij.lang.javascript.refactoring.JSRefactoringSettings
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.psi.PsiFile
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.refactoring.rename.RenamePsiFileProcessor
import com.intellij.ui.NonFocusableCheckBox
import com.intellij.usages.Usage
import com.intellij.usages.UsageView
import com.intellij.usages.rules.UsageFilteringRuleProvider
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files

class JSComponentUsagesTest {
  private val project = JSTestProject()
  /**
   * Button.jsx refers to itself with "Button.name". The expected usage list holds only App.jsx and
   * Page.jsx entries.
   */
  private val button = project.file("src/Button.jsx", "export default function Button() {\n  return Button.name;\n}\n")

  /**
   * Property initializers and init blocks run in textual order, so project and button exist before
   * these files are written.
   */
  init {
    project.file("package.json", """{"name": "app"}""")
    project.file("src/App.jsx", "import Button from \"./Button\";\n\nexport const app = <Button>{Button()}</Button>;\n")
    project.file("src/Page.jsx", "import LazyButtonView from \"./Button.jsx\";\nLazyButtonView();\n")
  }

  @AfterEach
  fun tearDown() {
    // The property is cleared here so that a test setting it to "false" does not carry over to the
    // next test.
    System.clearProperty("js.search.for.component.usages")
  }

  /**
   * Usages are gathered through the callback within the project scope. The default file is
   * Button.jsx.
   */
  private fun usages(file: PsiFile = button): List<Usage> =
    ArrayList<Usage>().also { list -> processComponentUsages(file, GlobalSearchScope.projectScope(project.project)) { list.add(it) } }

  /**
   * Prints the containing file's name and the text at the navigation range. The cast fails for any
   * usage that is not a JSComponentUsage.
   */
  private fun text(usage: Usage) = (usage as JSComponentUsage).usageInfo.let {
    "${it.element.containingFile.name} ${it.element.containingFile.text.substring(it.navigationRange.startOffset, it.navigationRange.endOffset)}"
  }

  @Test
  fun `a component's imports and uses in other files, which the usage view's toggle hides`() {
    val usages = usages()
    // in App.jsx the import, the opening and the closing tag, the call
    assertEquals(List(4) { "App.jsx Button" } + List(2) { "Page.jsx LazyButtonView" }, usages.map(::text))
    // The context answers only for the project and Button.jsx as the PSI file. A key missing from
    // the map gives null.
    val context = object : DataContext {
      @Suppress("UNCHECKED_CAST")
      override fun <T> getData(key: DataKey<T>): T? = mapOf(CommonDataKeys.PROJECT to project.project, CommonDataKeys.PSI_FILE to button)[key] as T?
    }
    DataManager.getInstance().setDataContext(context)
    val provider = UsageFilteringRuleProvider.EP_NAME.extensionList.filterIsInstance<JSComponentUsageFilteringRuleProvider>().single()
    // A usage counts as visible only when every active rule lets it through.
    fun visible() = usages.count { usage -> provider.getActiveRules(project.project).all { it.isVisible(usage, emptyArray()) } }
    assertEquals(6, visible())
    // Each actionPerformed flips the toggle, so the count goes from 6 to 0 and back to 6.
    provider.createFilteringActions(object : UsageView {}).single().actionPerformed(AnActionEvent(context))
    assertEquals(0, visible())
    provider.createFilteringActions(object : UsageView {}).single().actionPerformed(AnActionEvent(context))
    assertEquals(6, visible())
    // no toggle for a file that is no component; no usages while the registry key is off, nor of other files
    DataManager.getInstance().setDataContext(object : DataContext {
      override fun <T> getData(key: DataKey<T>): T? = null
    })
    assertEquals(0, provider.createFilteringActions(object : UsageView {}).size)
    // util.js is imported by no file, so it has no usages.
    assertEquals(emptyList<Usage>(), usages(project.file("src/util.js", "export const u = 1;")))
    // With the property set to "false", even Button.jsx, which had six usages, gives none.
    System.setProperty("js.search.for.component.usages", "false")
    assertEquals(emptyList<Usage>(), usages())
  }

  private fun rename(componentUsages: Boolean) {
    // The check box is found by its bundle label. When the box is absent, nothing is set.
    val dialog = RenamePsiFileProcessor.forElement(button).createRenameDialog(project.project, button, null, null)
    dialog.panel.components.filterIsInstance<NonFocusableCheckBox>()
      .filter { it.text == JavaScriptBundle.message("js.rename.search.for.component.usages") }.forEach { it.isSelected = componentUsages }
    // Renaming Button.jsx to Card.jsx.
    dialog.performRename("Card.jsx")
  }

  private fun read(name: String) = Files.readString(project.dir.resolve(name))

  @Test
  fun `renaming a component renames the names its usages give it when the option is on`() {
    rename(true)
    // The paths "./Button" and "./Button.jsx" follow the file. The names follow too: Button
    // becomes Card, and the "Button" inside LazyButtonView becomes "Card", giving LazyCardView.
    assertEquals("import Card from \"./Card\";\n\nexport const app = <Card>{Card()}</Card>;\n", read("src/App.jsx"))
    assertEquals("import LazyCardView from \"./Card.jsx\";\nLazyCardView();\n", read("src/Page.jsx"))
    assertTrue(Files.exists(project.dir.resolve("src/Card.jsx")))
  }

  @Test
  fun `with the option off, or no option box while the registry key is off, only the paths follow the file`() {
    rename(false)
    // Clearing the box stores false in the refactoring settings.
    assertEquals(false, JSRefactoringSettings.getInstance().RENAME_SEARCH_FOR_COMPONENT_USAGES)
    assertEquals("import Button from \"./Card\";\n\nexport const app = <Button>{Button()}</Button>;\n", read("src/App.jsx"))
    // The setting is turned back on, so the second case shows the registry key alone keeping the
    // names.
    JSRefactoringSettings.getInstance().RENAME_SEARCH_FOR_COMPONENT_USAGES = true
    // A second instance gets its own temporary directory, with Button.jsx not yet renamed.
    // other.read reads from that directory.
    val other = JSComponentUsagesTest()
    System.setProperty("js.search.for.component.usages", "false")
    other.rename(true)
    // Only the path changes, from "./Button.jsx" to "./Card.jsx". LazyButtonView keeps its name.
    assertEquals("import LazyButtonView from \"./Card.jsx\";\nLazyButtonView();\n", other.read("src/Page.jsx"))
  }
}
