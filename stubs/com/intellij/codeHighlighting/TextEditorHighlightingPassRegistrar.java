// Stand-in for the IDE platform's TextEditorHighlightingPassRegistrar: the project's pass factories, as
// the highlightingPassFactory extensions of plugin.xml register them, and the passes they make for an
// editor. The IDE's own passes, which plug-in passes may wait for, are not run by the stand-in.
package com.intellij.codeHighlighting;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

@Service(Service.Level.PROJECT)
public final class TextEditorHighlightingPassRegistrar {
  /** Ids up to this one belong to the IDE's own passes, which the stand-in does not run. */
  private static final int LAST_IDE_PASS_ID = 100;

  private static final ExtensionPointName<TextEditorHighlightingPassFactoryRegistrar> EP_NAME =
    ExtensionPointName.create("com.intellij.highlightingPassFactory");

  private record Registration(TextEditorHighlightingPassFactory factory, int id) {
  }

  private final List<Registration> myRegistrations = new ArrayList<>();
  private int myNextId = LAST_IDE_PASS_ID + 1;

  public TextEditorHighlightingPassRegistrar(@NotNull Project project) {
    for (TextEditorHighlightingPassFactoryRegistrar registrar : EP_NAME.getExtensionList()) {
      registrar.registerHighlightingPassFactory(this, project);
    }
  }

  public static @NotNull TextEditorHighlightingPassRegistrar getInstance(@NotNull Project project) {
    return project.getService(TextEditorHighlightingPassRegistrar.class);
  }

  public synchronized int registerTextEditorHighlightingPass(@NotNull TextEditorHighlightingPassFactory factory,
                                                             int @Nullable [] runAfterCompletionOf,
                                                             int @Nullable [] runAfterStartingOf,
                                                             boolean runIntentionsPassAfter,
                                                             int forcedPassId) {
    // The ordering arguments are ignored. Here passes run in registration order, while the
    // platform runs a pass after the ones it names.
    int id = forcedPassId > 0 ? forcedPassId : myNextId++;
    myRegistrations.add(new Registration(factory, id));
    return id;
  }

  /** The passes of the registered factories for the file's editor, in the order of registration. */
  public synchronized @NotNull List<TextEditorHighlightingPass> instantiatePasses(@NotNull PsiFile file, @NotNull Editor editor) {
    List<TextEditorHighlightingPass> passes = new ArrayList<>();
    for (Registration registration : myRegistrations) {
      TextEditorHighlightingPass pass = registration.factory.createHighlightingPass(file, editor);
      if (pass == null) continue;
      pass.setId(registration.id);
      passes.add(pass);
    }
    return passes;
  }
}
