// Stand-in for the IDE platform's DocumentWindow: the document of an injected fragment.
package com.intellij.injected.editor;

import com.intellij.openapi.editor.Document;

public interface DocumentWindow extends Document {
}
