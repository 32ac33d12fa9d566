// Stand-in for the IDE platform's SearchScope: where to look for usages.
package com.intellij.psi.search;

public abstract class SearchScope {
}
