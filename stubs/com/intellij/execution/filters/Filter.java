// Stand-in for the IDE platform's Filter: finds links in a console line; the host's console shows plain text.
package com.intellij.execution.filters;

public interface Filter {
}
