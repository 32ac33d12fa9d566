// Stand-in for the IDE platform's FileChooserDescriptorFactory.
package com.intellij.openapi.fileChooser;

public final class FileChooserDescriptorFactory {
  public static FileChooserDescriptor createSingleFolderDescriptor() {
    return new FileChooserDescriptor(false, true);
  }

  public static FileChooserDescriptor createSingleFileDescriptor() {
    return new FileChooserDescriptor(true, false);
  }

  public static FileChooserDescriptor createSingleFileNoJarsDescriptor() {
    return new FileChooserDescriptor(true, false);
  }
}
