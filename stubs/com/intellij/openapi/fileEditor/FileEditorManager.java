// Stand-in for the IDE platform's FileEditorManager: the files open in the project's editors, the last
// opened one selected. Opening and closing publish FileEditorManagerListener events.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ScrollingModel;
import com.intellij.openapi.editor.event.VisibleAreaListener;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@Service(Service.Level.PROJECT)
public final class FileEditorManager {
  private final Project myProject;
  private final Map<VirtualFile, TextEditor> myEditors = new LinkedHashMap<>();

  public FileEditorManager(@NotNull Project project) {
    myProject = project;
  }

  public static @NotNull FileEditorManager getInstance(@NotNull Project project) {
    return project.getService(FileEditorManager.class);
  }

  public @NotNull TextEditor openFile(@NotNull VirtualFile file) {
    TextEditor editor;
    synchronized (this) {
      editor = myEditors.get(file);
      if (editor != null) return editor;
      editor = new HostTextEditor(file, FileDocumentManager.getInstance().getDocument(file));
      myEditors.put(file, editor);
    }
    myProject.getMessageBus().syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileOpened(this, file);
    return editor;
  }

  public void closeFile(@NotNull VirtualFile file) {
    TextEditor editor;
    synchronized (this) {
      editor = myEditors.remove(file);
    }
    if (editor == null) return;
    Disposer.dispose(editor);
    myProject.getMessageBus().syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileClosed(this, file);
  }

  public synchronized VirtualFile @NotNull [] getOpenFiles() {
    return myEditors.keySet().toArray(new VirtualFile[0]);
  }

  public synchronized @Nullable FileEditor getSelectedEditor(@NotNull VirtualFile file) {
    return myEditors.get(file);
  }

  /** The editors shown: the host shows every open file. */
  public synchronized FileEditor @NotNull [] getSelectedEditors() {
    return myEditors.values().toArray(new FileEditor[0]);
  }

  public synchronized @Nullable Editor getSelectedTextEditor() {
    List<TextEditor> editors = new ArrayList<>(myEditors.values());
    return editors.isEmpty() ? null : editors.get(editors.size() - 1).getEditor();
  }

  private static final class HostTextEditor implements TextEditor, EditorEx, ScrollingModel, CaretModel {
    private final VirtualFile myFile;
    private final Document myDocument;
    private volatile int myCaretOffset;
    private volatile boolean myDisposed;
    private final List<VisibleAreaListener> myListeners = new CopyOnWriteArrayList<>();

    private HostTextEditor(VirtualFile file, Document document) {
      myFile = file;
      myDocument = document;
    }

    @Override
    public VirtualFile getFile() {
      return myFile;
    }

    @Override
    public VirtualFile getVirtualFile() {
      return myFile;
    }

    @Override
    public @NotNull Editor getEditor() {
      return this;
    }

    @Override
    public @NotNull Document getDocument() {
      return myDocument;
    }

    @Override
    public @NotNull ScrollingModel getScrollingModel() {
      return this;
    }

    @Override
    public @NotNull CaretModel getCaretModel() {
      return this;
    }

    @Override
    public int getOffset() {
      return myCaretOffset;
    }

    @Override
    public void moveToOffset(int offset) {
      myCaretOffset = offset;
    }

    @Override
    public @Nullable Project getProject() {
      // This is always null, though the platform's editor of a project gives that project.
      return null;
    }

    @Override
    public void addVisibleAreaListener(@NotNull VisibleAreaListener listener) {
      // The listeners kept here are never told, since the host never scrolls or fires a visible
      // area event.
      myListeners.add(listener);
    }

    @Override
    public void removeVisibleAreaListener(@NotNull VisibleAreaListener listener) {
      myListeners.remove(listener);
    }

    @Override
    public boolean isDisposed() {
      return myDisposed;
    }

    @Override
    public void dispose() {
      myDisposed = true;
      myListeners.clear();
    }
  }
}
