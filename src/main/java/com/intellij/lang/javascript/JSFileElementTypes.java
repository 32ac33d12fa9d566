/*
 * Declares four root file element types, each made by JSFileElementType.create from a different
 * language object: plain JavaScript, ECMAScript 6, ECMAScript L4 and Flow.
 */
package com.intellij.lang.javascript;

import com.intellij.lang.javascript.flex.FlexSupportLoader;
import com.intellij.lang.javascript.types.JSFileElementType;

/**
 * Contains file element types for various language versions
 */
public interface JSFileElementTypes {
  JSFileElementType FILE = JSFileElementType.create(JavascriptLanguage.INSTANCE);
  JSFileElementType ECMA6_FILE = JSFileElementType.create(JavaScriptSupportLoader.ECMA_SCRIPT_6);
  JSFileElementType ECMA4_FILE = JSFileElementType.create(FlexSupportLoader.ECMA_SCRIPT_L4);
  JSFileElementType FLOW_FILE = JSFileElementType.create(JavaScriptSupportLoader.FLOW_JS);
}
