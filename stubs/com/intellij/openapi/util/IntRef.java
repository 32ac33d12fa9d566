// Stand-in for the IDE platform's IntRef: a mutable int.
package com.intellij.openapi.util;

public final class IntRef {
  private int myValue;

  public IntRef(int value) {
    myValue = value;
  }

  public int get() {
    return myValue;
  }

  public void set(int value) {
    myValue = value;
  }
}
