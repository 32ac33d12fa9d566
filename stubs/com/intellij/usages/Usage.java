// Stand-in for the IDE platform's Usage: one entry of the usage view.
package com.intellij.usages;

public interface Usage {
}
