// Stand-in for the IDE platform's Stack: a list used as a stack.
package com.intellij.util.containers;

import java.util.ArrayList;

/**
 * This stub has no push, pop or peek, unlike the platform's Stack.
 */
public class Stack<T> extends ArrayList<T> {
}
