package com.intellij.lang.javascript.ecmascript6;

import com.intellij.openapi.application.PathManager;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public final class TypeScriptUtil {
  private static final String SERVICE_FOLDER = "typescript-service";
  private static final String[] SERVICE_FILES = {"service.js", "typescript/init.ts"};

  /**
   * Whether the path names a declaration file, such as "index.d.ts", "a.d.mts" or "lib.dom.d.ts".
   */
  public static boolean isDefinitionFile(@Nullable PsiFile file) {
    return file != null && isDefinitionFile(file.getName());
  }

  public static boolean isDefinitionFile(@NotNull String path) {
    return path.endsWith(".d.ts") || path.endsWith(".d.mts") || path.endsWith(".d.cts") || path.matches(".*\\.d\\.[^./]+\\.ts");
  }

  /**
   * The folder of the plug-in's TypeScript service script; when the plug-in is packed, its files are unpacked into the
   * system folder first.
   */
  public static @NotNull File getTypeScriptCompilerFolderFile() {
    URL url = TypeScriptUtil.class.getClassLoader().getResource(SERVICE_FOLDER + "/" + SERVICE_FILES[0]);
    if (url == null) throw new IllegalStateException("The TypeScript service script is missing");
    try {
      if ("file".equals(url.getProtocol())) return new File(url.toURI()).getParentFile();
      Path folder = Path.of(PathManager.getSystemPath(), SERVICE_FOLDER);
      for (String name : SERVICE_FILES) {
        Path target = folder.resolve(name);
        Files.createDirectories(target.getParent());
        try (InputStream in = TypeScriptUtil.class.getClassLoader().getResourceAsStream(SERVICE_FOLDER + "/" + name)) {
          Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        }
      }
      return folder.toFile();
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    catch (URISyntaxException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The extensions of TypeScript files, each a replacement for a ".js" one. */
  public static final String[] TYPESCRIPT_EXTENSIONS = {".ts", ".tsx", ".d.ts", ".mts", ".cts", ".d.mts", ".d.cts"};
}
