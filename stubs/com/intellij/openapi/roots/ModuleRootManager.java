// Stand-in for the IDE platform's ModuleRootManager: the content roots of a module; at first the project folder.
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.LocalFileSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class ModuleRootManager {
  private static final Map<Module, ModuleRootManager> ourManagers = new WeakHashMap<>();
  private final List<ContentEntry> myEntries = new ArrayList<>();

  public static synchronized ModuleRootManager getInstance(Module module) {
    return ourManagers.computeIfAbsent(module, m -> {
      ModuleRootManager manager = new ModuleRootManager();
      // Every module starts with one content entry, the project base folder, not the roots its
      // configuration names as in the platform.
      manager.myEntries.add(new ContentEntry(LocalFileSystem.getInstance().findFileByPath(m.getProject().getBasePath())));
      return manager;
    });
  }

  public ModifiableRootModel getModifiableModel() {
    return new ModifiableRootModel(myEntries);
  }
}
