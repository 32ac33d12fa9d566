// Stand-in for the IDE platform's RenameDialog, with the rename it runs: the element, the elements its processor
// adds and, unless turned off, their references get the new names; a file is then renamed on disk. The host
// builds the dialog's panel without showing it and plays the user's OK.
package com.intellij.refactoring.rename;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.ui.NonFocusableCheckBox;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RenameDialog {
  private final Project myProject;
  private final PsiElement myPsiElement;
  private final JPanel myPanel = new JPanel(new GridBagLayout());
  private String myNewName;
  protected JCheckBox cbSearchForReferences;

  /**
   * nameSuggestionContext and editor are ignored here.
   */
  public RenameDialog(@NotNull Project project, @NotNull PsiElement psiElement, @Nullable PsiElement nameSuggestionContext,
                      @Nullable Editor editor) {
    myProject = project;
    myPsiElement = psiElement;
    createSearchForReferencesCheckbox(myPanel, new GridBagConstraints());
  }

  public @NotNull JPanel getPanel() {
    return myPanel;
  }

  protected void createSearchForReferencesCheckbox(@NotNull JPanel panel, @NotNull GridBagConstraints gbConstraints) {
    cbSearchForReferences = new NonFocusableCheckBox("Search for references");
    cbSearchForReferences.setSelected(true);
    panel.add(cbSearchForReferences, gbConstraints);
  }

  /** OK with the new name typed in. */
  public void performRename(@NotNull String newName) {
    myNewName = newName;
    doAction();
  }

  private record Edit(String path, int offset, Runnable action) {
  }

  /**
   * The rename runs with no conflict check or usage preview, unlike the platform's rename
   * processor.
   */
  protected void doAction() {
    RenamePsiFileProcessor processor = RenamePsiFileProcessor.forElement(myPsiElement);
    SearchScope scope = GlobalSearchScope.projectScope(myProject);
    Map<PsiElement, String> allRenames = new LinkedHashMap<>();
    allRenames.put(myPsiElement, myNewName);
    processor.prepareRenaming(myPsiElement, myNewName, allRenames, scope);
    // every edit is found first, then made from the end of each file, so the offsets of the others hold
    List<Edit> edits = new ArrayList<>();
    allRenames.forEach((element, name) -> {
      if (cbSearchForReferences.isSelected()) {
        // Only the first element's references come through its processor, without comments and
        // strings. The others come straight from ReferencesSearch, whereas the platform asks each
        // element's own processor.
        for (PsiReference ref : element == myPsiElement ? processor.findReferences(element, scope, false)
                                                         : ReferencesSearch.search(element, scope).findAll()) {
          PsiElement refElement = ref.getElement();
          edits.add(new Edit(refElement.getContainingFile().getVirtualFile().getPath(),
                             refElement.getTextRange().getStartOffset() + ref.getRangeInElement().getStartOffset(),
                             () -> ref.handleElementRename(name)));
        }
      }
      if (element instanceof PsiNamedElement named && !(element instanceof PsiFile)) {
        edits.add(new Edit(element.getContainingFile().getVirtualFile().getPath(), element.getTextOffset(), () -> named.setName(name)));
      }
    });
    edits.sort(Comparator.comparing(Edit::path).thenComparing(Edit::offset, Comparator.reverseOrder()));
    edits.forEach(edit -> edit.action().run());
    FileDocumentManager.getInstance().saveAllDocuments();
    if (myPsiElement instanceof PsiFile file) {
      Path path = LocalFileSystem.getInstance().getNioPath(file.getVirtualFile());
      try {
        // The file is moved with java.nio, not renamed through the virtual file system as the
        // platform does.
        Files.move(path, path.resolveSibling(myNewName));
      }
      catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
  }
}
