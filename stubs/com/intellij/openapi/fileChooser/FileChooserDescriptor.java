// Stand-in for the IDE platform's FileChooserDescriptor: what a file chooser may pick, and its title.
package com.intellij.openapi.fileChooser;

public class FileChooserDescriptor {
  public final boolean myChooseFiles;
  public final boolean myChooseFolders;
  public String myTitle;

  public FileChooserDescriptor(boolean chooseFiles, boolean chooseFolders) {
    myChooseFiles = chooseFiles;
    myChooseFolders = chooseFolders;
  }

  public FileChooserDescriptor withTitle(String title) {
    myTitle = title;
    return this;
  }
}
