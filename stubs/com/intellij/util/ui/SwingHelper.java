// Stand-in for the IDE platform's SwingHelper: browse dialogs and history lists for path fields.
package com.intellij.util.ui;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComponentWithBrowseButton;
import com.intellij.ui.TextFieldWithHistory;
import com.intellij.util.NotNullProducer;

import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import java.io.File;
import java.util.List;

public final class SwingHelper {
  /** The browse button opens a file chooser as the descriptor says and puts the chosen path into the field as it is now. */
  public static void installFileCompletionAndBrowseDialog(Project project, ComponentWithBrowseButton<?> component, FileChooserDescriptor descriptor) {
    Object child = component.getChildComponent();
    JTextField field = child instanceof TextFieldWithHistory h ? h.getTextEditor() : (JTextField)child;
    component.getButton().addActionListener(e -> {
      JFileChooser chooser = new JFileChooser(field.getText().isBlank() ? project.getBasePath() : field.getText());
      chooser.setDialogTitle(descriptor.myTitle);
      chooser.setFileSelectionMode(descriptor.myChooseFolders ? descriptor.myChooseFiles ? JFileChooser.FILES_AND_DIRECTORIES
                                                                                        : JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
      if (chooser.showOpenDialog(component) == JFileChooser.APPROVE_OPTION) {
        File file = chooser.getSelectedFile();
        field.setText(file.getPath());
      }
    });
  }

  /** The history is asked for each time the list opens. */
  public static void addHistoryOnExpansion(TextFieldWithHistory textFieldWithHistory, NotNullProducer<List<String>> historyProvider) {
    textFieldWithHistory.addPopupMenuListener(new PopupMenuListener() {
      @Override
      public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        textFieldWithHistory.setHistory(historyProvider.produce());
      }

      @Override
      public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
      }

      @Override
      public void popupMenuCanceled(PopupMenuEvent e) {
      }
    });
  }
}
