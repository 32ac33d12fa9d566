// Stand-in for the IDE platform's DataExternalizer: writes a value to a stream and reads it back.
package com.intellij.util.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface DataExternalizer<T> {
  void save(DataOutput out, T value) throws IOException;

  T read(DataInput in) throws IOException;
}
