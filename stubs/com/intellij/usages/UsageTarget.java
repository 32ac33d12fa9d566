// Stand-in for the IDE platform's UsageTarget: what the usage view shows the usages of.
package com.intellij.usages;

public interface UsageTarget {
}
