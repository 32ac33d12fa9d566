// Stand-in for the IDE platform's NlsContexts: markers of where a user-visible text is shown.
package com.intellij.openapi.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

public interface NlsContexts {
  @Target({ElementType.TYPE_USE, ElementType.METHOD, ElementType.PARAMETER}) @interface PopupTitle {}
  @Target({ElementType.TYPE_USE, ElementType.METHOD, ElementType.PARAMETER}) @interface Label {}
  @Target({ElementType.TYPE_USE, ElementType.METHOD, ElementType.PARAMETER}) @interface TabTitle {}
  @Target({ElementType.TYPE_USE, ElementType.METHOD, ElementType.PARAMETER}) @interface DialogMessage {}
  @Target({ElementType.TYPE_USE, ElementType.METHOD, ElementType.PARAMETER}) @interface ProgressTitle {}
}
