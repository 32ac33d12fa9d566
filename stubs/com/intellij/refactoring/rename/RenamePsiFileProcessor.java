// Stand-in for the IDE platform's rename processors (RenamePsiElementProcessor and its file processor, one class
// here): what a rename of an element changes besides its name.
package com.intellij.refactoring.rename;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Map;

public class RenamePsiFileProcessor {
  public static final ExtensionPointName<RenamePsiFileProcessor> EP_NAME = ExtensionPointName.create("com.intellij.renamePsiElementProcessor");

  /** The first registered processor that takes the element, else the plain one. */
  public static @NotNull RenamePsiFileProcessor forElement(@NotNull PsiElement element) {
    return EP_NAME.getExtensionList().stream().filter(p -> p.canProcessElement(element)).findFirst().orElseGet(RenamePsiFileProcessor::new);
  }

  public boolean canProcessElement(@NotNull PsiElement element) {
    return element instanceof PsiFile;
  }

  public @NotNull RenameDialog createRenameDialog(@NotNull Project project, @NotNull PsiElement element,
                                                  @Nullable PsiElement nameSuggestionContext, @Nullable Editor editor) {
    // Every element gets the file dialog here; the platform's base processor gives a plain
    // RenameDialog.
    return new PsiFileRenameDialog(project, element, nameSuggestionContext, editor);
  }

  /** Adds to [allRenames] the other elements to rename with the element. */
  public void prepareRenaming(@NotNull PsiElement element, @NotNull String newName, @NotNull Map<PsiElement, String> allRenames,
                              @NotNull SearchScope scope) {
  }

  public @NotNull Collection<PsiReference> findReferences(@NotNull PsiElement element, @NotNull SearchScope searchScope,
                                                         boolean searchInCommentsAndStrings) {
    return ReferencesSearch.search(element, searchScope).findAll();
  }

  public static class PsiFileRenameDialog extends RenameDialog {
    public PsiFileRenameDialog(@NotNull Project project, @NotNull PsiElement element, @Nullable PsiElement nameSuggestionContext,
                               @Nullable Editor editor) {
      super(project, element, nameSuggestionContext, editor);
    }
  }
}
