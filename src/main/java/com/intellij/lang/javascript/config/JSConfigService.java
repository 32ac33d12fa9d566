package com.intellij.lang.javascript.config;

/**
 * The project service that finds the config governing a file of JavaScript code and what that file can see.
 */
public interface JSConfigService {
}
