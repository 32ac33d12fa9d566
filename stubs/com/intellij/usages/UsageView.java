// Stand-in for the IDE platform's UsageView: the list of found usages.
package com.intellij.usages;

public interface UsageView {
}
