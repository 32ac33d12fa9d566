// Stand-in for the IDE platform's VirtualFilePointerListener: told when pointed-to files change.
package com.intellij.openapi.vfs.pointers;

public interface VirtualFilePointerListener {
}
