// Stand-in for the IDE platform's LanguageServiceWidgetItem: one entry of the status bar's language
// services widget, which the stand-in has no status bar to show.
package com.intellij.platform.lang.lsWidget;

public abstract class LanguageServiceWidgetItem {
}
