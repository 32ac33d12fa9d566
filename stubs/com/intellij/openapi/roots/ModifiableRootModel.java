// Stand-in for the IDE platform's ModifiableRootModel: a module's content roots being changed, kept on commit.
package com.intellij.openapi.roots;

import java.util.ArrayList;
import java.util.List;

public class ModifiableRootModel {
  private final List<ContentEntry> myCommitted;
  private final List<ContentEntry> myEntries;

  ModifiableRootModel(List<ContentEntry> committed) {
    myCommitted = committed;
    myEntries = new ArrayList<>(committed);
  }

  public ContentEntry[] getContentEntries() {
    return myEntries.toArray(new ContentEntry[0]);
  }

  public void commit() {
    myCommitted.clear();
    myCommitted.addAll(myEntries);
  }
}
