/*
 * Renames a file that the component usage provider reports as a component. When the
 * component-usage setting is on, it also renames the import/export parts and field variables that
 * use that component. The rename dialog adds a checkbox bound to that shared setting, and doAction
 * writes the checkbox back before the rename goes on, so prepareRenaming later reads the user's
 * choice. prepareRenaming gathers usages under a modal progress and works out a component name
 * from the new file name, asking the user when none can be derived. It then puts each adjusted
 * usage element into allRenames. findReferences widens the search scope with whatever scope the
 * file's provider contributes.
 */
package com.intellij.lang.javascript.refactoring.rename

import com.intellij.lang.LanguageNamesValidation
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclarationPart
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil
import com.intellij.lang.javascript.JSStringUtil
import com.intellij.lang.javascript.JavaScriptBundle
import com.intellij.lang.javascript.findUsages.JSComponentUsage
import com.intellij.lang.javascript.findUsages.isSearchForComponentUsagesEnabled
import com.intellij.lang.javascript.findUsages.processComponentUsages
import com.intellij.lang.javascript.hints.JSComponentUsageProvider
import com.intellij.lang.javascript.names.JSNameSuggestionsUtil
import com.intellij.lang.javascript.psi.JSFieldVariable
import com.intellij.lang.javascript.refactoring.JSRefactoringSettings
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.InputValidator
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.text.StringUtil
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiNamedElement
import com.intellij.psi.PsiReference
import com.intellij.psi.search.SearchScope
import com.intellij.refactoring.rename.RenameDialog
import com.intellij.refactoring.rename.RenamePsiFileProcessor
import com.intellij.ui.NonFocusableCheckBox
import com.intellij.usages.Usage
import com.intellij.util.ui.JBUI
import java.awt.GridBagConstraints
import javax.swing.JPanel

internal class JSComponentRenamePsiElementProcessor : RenamePsiFileProcessor() {

  override fun canProcessElement(element: PsiElement): Boolean {
    // Only files the provider reports as components are accepted, on top of the base processor's
    // file checks.
    return super.canProcessElement(element) && element is PsiFile && JSComponentUsageProvider.isComponent(element)
  }

  override fun createRenameDialog(project: Project,
                                  element: PsiElement,
                                  nameSuggestionContext: PsiElement?,
                                  editor: Editor?): RenameDialog {
    return JSComponentRenameDialog(project, element, nameSuggestionContext, editor)
  }

  override fun prepareRenaming(element: PsiElement, newName: String, allRenames: MutableMap<PsiElement, String>, scope: SearchScope) {
    super.prepareRenaming(element, newName, allRenames, scope)

    // This is the same setting the dialog's doAction stores, so clearing the checkbox leaves only
    // the plain file rename prepared by super.
    if (!JSRefactoringSettings.getInstance().RENAME_SEARCH_FOR_COMPONENT_USAGES || element !is PsiFile) {
      return
    }

    val componentUsages = mutableListOf<Usage>()
    // Usages are first collected into a list under a blocking modal progress; the callback returns
    // true so the search continues through every usage.
    runWithModalProgressBlocking(element.getProject(), JavaScriptBundle.message("js.searching.for.component.usages")) {
      processComponentUsages(element, scope) {
        componentUsages.add(it)
        true
      }
    }

    // Taken from the file's current name, since the element has not been renamed yet; it may be
    // null, in which case usages simply take the new name.
    val oldComponentName = computeComponentName(element)
    // If no name can be derived and the user cancels the input dialog, usages are left alone but
    // the file rename set up by super still stands.
    val defaultComponentName = generateDefaultComponentName(element, newName) ?: return

    for (usage in componentUsages) {
      // Only component usages carry a target worth renaming; any other usage kind is skipped.
      if (usage !is JSComponentUsage) continue

      val referenceElement = usage.getElement() ?: continue
      if (!isRenameableElement(referenceElement)) continue

      val elementToRename = adjustElementForRename(referenceElement)
      val adjustedElementName = adjustElementName(elementToRename, oldComponentName, defaultComponentName) ?: continue

      // A later usage resolving to the same element overwrites the earlier entry.
      allRenames[elementToRename] = adjustedElementName
    }
  }

  private fun isRenameableElement(element: PsiElement): Boolean {
    return element is ES6ImportExportDeclarationPart || element is JSFieldVariable
  }

  private fun adjustElementForRename(element: PsiElement): PsiElement {
    if (element !is ES6ImportExportSpecifier) return element
    // When the specifier has an alias, the alias element is renamed instead of the specifier
    // itself.
    return element.getAlias() ?: element
  }

  // Keeps the parts of a usage name around the old component name, e.g. a prefix or suffix
  private fun adjustElementName(elementToRename: PsiElement, oldComponentName: String?, newComponentName: String): String? {
    if (oldComponentName == null) return newComponentName
    val element = elementToRename as? PsiNamedElement ?: return newComponentName
    val elementName = element.getName() ?: return newComponentName

    // With old name "Button" and new name "Link": "button" matches ignoring case and gives "Link",
    // while "ButtonProps" gives "LinkProps". "MyWidget" also gives "Link". Because contains and
    // replace are case-sensitive, "buttonProps" falls through to "Link", and every occurrence of
    // the old name is replaced.
    return when {
      StringUtil.equalsIgnoreCase(elementName, oldComponentName) -> newComponentName
      elementName.contains(oldComponentName) -> elementName.replace(oldComponentName, newComponentName)
      else -> newComponentName
    }
  }

  private class JSComponentRenameDialog(
    project: Project,
    element: PsiElement,
    nameSuggestionContext: PsiElement?,
    editor: Editor?
  ) : PsiFileRenameDialog(project, element, nameSuggestionContext, editor) {

    private lateinit var myCbSearchForComponentUsages: NonFocusableCheckBox

    override fun createSearchForReferencesCheckbox(panel: JPanel, gbConstraints: GridBagConstraints) {
      super.createSearchForReferencesCheckbox(panel, gbConstraints)

      if (!isSearchForComponentUsagesEnabled()) {
        return
      }

      // Only done when component usage search is enabled, so the field is initialized only then.
      gbConstraints.insets = JBUI.insetsBottom(4)
      gbConstraints.gridwidth = 1
      gbConstraints.gridx = 0
      gbConstraints.weighty = 0.0
      gbConstraints.weightx = 1.0
      gbConstraints.fill = GridBagConstraints.BOTH
      myCbSearchForComponentUsages = NonFocusableCheckBox(JavaScriptBundle.message("js.rename.search.for.component.usages"))
      // The initial state comes from the persisted setting, so the choice carries over between
      // rename dialogs.
      myCbSearchForComponentUsages.isSelected = searchForComponentUsages
      panel.add(myCbSearchForComponentUsages, gbConstraints)
      setComponentUsagesCheckboxVisibility()
      // Syncs the checkbox once now and again on every change, so it is enabled only while
      // reference search is checked. Turning reference search off also clears it.
      cbSearchForReferences.addChangeListener { setComponentUsagesCheckboxVisibility() }
    }

    private fun setComponentUsagesCheckboxVisibility() {
      val shouldSearchForReferences = cbSearchForReferences.isSelected
      myCbSearchForComponentUsages.setEnabled(shouldSearchForReferences)
      if (!shouldSearchForReferences) {
        myCbSearchForComponentUsages.setSelected(false)
      }
    }

    override fun doAction() {
      // If the checkbox was never created because component search is disabled, the stored setting
      // is left unchanged.
      if (::myCbSearchForComponentUsages.isInitialized) searchForComponentUsages = myCbSearchForComponentUsages.isSelected
      super.doAction()
    }

    /**
     * There is no local copy: reads and writes go straight to the shared settings instance that
     * prepareRenaming consults.
     */
    private var searchForComponentUsages: Boolean
      get() = JSRefactoringSettings.getInstance().RENAME_SEARCH_FOR_COMPONENT_USAGES
      set(value) {
        JSRefactoringSettings.getInstance().RENAME_SEARCH_FOR_COMPONENT_USAGES = value
      }
  }

  override fun findReferences(element: PsiElement,
                              searchScope: SearchScope,
                              searchInCommentsAndStrings: Boolean): MutableCollection<PsiReference> {
    // Reference search runs over the caller's scope joined with any scope the component provider
    // adds.
    val refactoringScope = getRefactoringScope(element, searchScope)
    return super.findReferences(element, refactoringScope, searchInCommentsAndStrings)
  }

  private fun getRefactoringScope(element: PsiElement, baseScope: SearchScope): SearchScope {
    // This is null when the element is not a file, the file has no provider, or the provider
    // contributes nothing; the base scope is then returned as is.
    val additionalScope = (element as? PsiFile)?.let { file -> JSComponentUsageProvider.forFile(file)?.contributeSearchScope(file) }
    if (additionalScope != null) {
      return baseScope.union(additionalScope)
    }
    return baseScope
  }

  private fun generateDefaultComponentName(file: PsiFile, newName: String): String? {
    // The user is asked only when no name can be derived. The dialog is prefilled with the new
    // file name minus any implicit extension, and both input checking and closing require an
    // identifier valid in the file's language. Cancelling yields null.
    return computeComponentName(file, newName) ?: Messages.showInputDialog(
      file.project,
      JavaScriptBundle.message("js.rename.component.usage.provide.name.message"),
      JavaScriptBundle.message("js.rename.component.usage.provide.name.title"),
      null,
      JSFileReferencesUtil.getFileNameWithoutExtension(newName, JSFileReferencesUtil.IMPLICIT_EXTENSIONS),
      object : InputValidator {
        override fun checkInput(inputString: String?): Boolean =
          inputString != null && LanguageNamesValidation.isIdentifier(file.language, inputString, file.project)

        override fun canClose(inputString: String?): Boolean = checkInput(inputString)
      }
    )
  }

  private fun computeComponentName(file: PsiFile, newName: String? = null): String? {
    val componentName =
      if (newName == null) JSNameSuggestionsUtil.fileNameToElementName(file, file)
      else JSNameSuggestionsUtil.fileNameToElementName(file, newName)
    // With no new name, the file's own name is used, so the same function yields both the old and
    // the new component names in one consistent PascalCase form.
    return JSStringUtil.toPascalCase(componentName)
  }
}
