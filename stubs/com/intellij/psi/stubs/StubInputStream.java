// Stand-in for the IDE platform's StubInputStream: the stream stored stubs are read from.
package com.intellij.psi.stubs;

import java.io.DataInputStream;
import java.io.InputStream;

public class StubInputStream extends DataInputStream {
  public StubInputStream(InputStream in) {
    super(in);
  }
}
