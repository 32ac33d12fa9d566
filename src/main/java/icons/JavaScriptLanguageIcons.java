package icons;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import java.awt.image.BufferedImage;

/**
 * The icons of the plug-in's language features; each is a blank 16x16 placeholder.
 */
public final class JavaScriptLanguageIcons {
  public static final class Typescript {
    /**
     * ARGB pixels start at zero alpha, so this 16x16 icon is fully transparent.
     */
    public static final Icon TypeScriptStatusBar = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
  }
}
