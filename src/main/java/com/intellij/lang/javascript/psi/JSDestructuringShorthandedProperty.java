package com.intellij.lang.javascript.psi;

/**
 * A property of an object pattern that names its variable once.
 */
public interface JSDestructuringShorthandedProperty extends JSDestructuringProperty {
}
