// Stand-in for the IDE platform's ReferencesSearch: the references to an element in the project's files of a scope,
// found by walking each file's PSI (node_modules left out) and asking each reference whether it points there.
package com.intellij.psi.search.searches;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.SearchRequestCollector;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.SearchSession;
import com.intellij.util.Processor;
import com.intellij.util.Query;
import org.jetbrains.annotations.NotNull;

import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;

public final class ReferencesSearch {
  public static @NotNull Query<PsiReference> search(@NotNull PsiElement element, @NotNull SearchScope scope) {
    return search(element, scope, false);
  }

  /**
   * The ignoreAccessScope flag is ignored here; the platform narrows the search to the element's
   * use scope unless it is set.
   */
  public static @NotNull Query<PsiReference> search(@NotNull PsiElement element, @NotNull SearchScope scope, boolean ignoreAccessScope) {
    return processor -> {
      Project project = element.getProject();
      VirtualFile root = LocalFileSystem.getInstance().findFileByNioFile(Path.of(project.getBasePath()));
      return root == null || processDir(root, scope, PsiManager.getInstance(project), element, processor);
    };
  }

  /**
   * This stub walks folders from the project base path, skipping node_modules and dot folders even
   * when the scope holds them, and asks each reference in each file; the platform searches every
   * file the scope holds, libraries included.
   */
  private static boolean processDir(VirtualFile dir, SearchScope scope, PsiManager manager, PsiElement target,
                                    Processor<? super PsiReference> processor) {
    for (VirtualFile child : dir.getChildren()) {
      if (child.isDirectory()) {
        if (!child.getName().equals("node_modules") && !child.getName().startsWith(".") &&
            !processDir(child, scope, manager, target, processor)) {
          return false;
        }
      }
      else if (scope.contains(child)) {
        PsiFile file = manager.findFile(child);
        if (file != null && !processElement(file, target, processor)) return false;
      }
    }
    return true;
  }

  private static boolean processElement(PsiElement element, PsiElement target, Processor<? super PsiReference> processor) {
    Set<PsiReference> references = new LinkedHashSet<>(java.util.List.of(element.getReferences()));
    if (element.getReference() != null) references.add(element.getReference());
    for (PsiReference reference : references) {
      if (reference.isReferenceTo(target) && !processor.process(reference)) return false;
    }
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (!processElement(child, target, processor)) return false;
    }
    return true;
  }

  public static class SearchParameters {
    private final PsiElement myElement;
    private final SearchScope myScope;
    private final SearchRequestCollector myOptimizer;

    public SearchParameters(@NotNull PsiElement element, @NotNull SearchScope scope, boolean ignoreAccessScope,
                            SearchRequestCollector optimizer) {
      myElement = element;
      myScope = scope;
      myOptimizer = optimizer != null ? optimizer : new SearchRequestCollector(new SearchSession(element));
    }

    public @NotNull PsiElement getElementToSearch() {
      return myElement;
    }

    public @NotNull SearchScope getScopeDeterminedByUser() {
      return myScope;
    }

    /**
     * This stub gives the user's scope unchanged, while the platform intersects it with the
     * element's use scope.
     */
    public @NotNull SearchScope getEffectiveSearchScope() {
      return myScope;
    }

    public @NotNull SearchRequestCollector getOptimizer() {
      return myOptimizer;
    }
  }
}
