/*
 * Supplies file-type icons, each a new 16x16 ARGB image with nothing drawn, so all of them are
 * fully transparent.
 */
package icons;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import java.awt.image.BufferedImage;

/**
 * The plug-in's icons; each is a blank 16x16 placeholder.
 */
public final class JavaScriptCoreIcons {
  /**
   * Called once per field, so no two icons share an image.
   */
  private static Icon blank() {
    return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
  }

  public static final class FileTypes {
    public static final Icon JavaScriptFile = blank();
    public static final Icon TypeScriptFile = blank();
    public static final Icon TSX = blank();
  }
}
