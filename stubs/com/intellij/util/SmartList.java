// Stand-in for the IDE platform's SmartList, handing on to ArrayList.
package com.intellij.util;

import java.util.ArrayList;

public class SmartList<E> extends ArrayList<E> {
}
