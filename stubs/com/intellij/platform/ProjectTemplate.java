// Stand-in for the IDE platform's ProjectTemplate: an entry of the New Project wizard.
package com.intellij.platform;

public interface ProjectTemplate {
  String getName();
}
