// Stand-in for the IDE platform's XmlChildRole: finders of the parts of XML nodes.
package com.intellij.psi.xml;

import com.intellij.lang.ASTNode;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class XmlChildRole {
  /** Finds a node's first child of one type. */
  public static final class RoleFinder {
    private final IElementType myType;

    RoleFinder(@NotNull IElementType type) {
      myType = type;
    }

    public @Nullable ASTNode findChild(@NotNull ASTNode parent) {
      for (ASTNode child = parent.getFirstChildNode(); child != null; child = child.getTreeNext()) {
        if (child.getElementType() == myType) return child;
      }
      return null;
    }
  }

  /** The name of a tag, in its start tag. */
  public static final RoleFinder START_TAG_NAME_FINDER = new RoleFinder(XmlTokenType.XML_NAME);
}
