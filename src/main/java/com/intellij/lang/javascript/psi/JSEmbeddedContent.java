package com.intellij.lang.javascript.psi;

/**
 * JavaScript embedded in another language, or an expression embedded in JSX.
 */
public interface JSEmbeddedContent extends JSElement {
}
