package com.intellij.lang.javascript.service.protocol;

/**
 * A payload sent to a language service, serialized with Gson.
 */
public interface JSLanguageServiceObject {
}
