// Stand-in for the IDE platform's TextBlockTransferableData: data that goes with copied text.
package com.intellij.codeInsight.editorActions;

import java.awt.datatransfer.DataFlavor;

public interface TextBlockTransferableData {
  /** The flavor the clipboard keeps the data under. */
  DataFlavor getFlavor();
}
