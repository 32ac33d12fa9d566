package com.intellij.lang.javascript.ecmascript6;

import com.intellij.openapi.application.PathManager;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiUtilCore;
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class TypeScriptUtil {
  private static final String SERVICE_FOLDER = "typescript-service";
  private static final String[] SERVICE_FILES = {"service.js", "typescript/init.ts"};

  /**
   * Whether the path names a declaration file, such as "index.d.ts", "a.d.mts" or "lib.dom.d.ts".
   */
  public static boolean isDefinitionFile(@NotNull String path) {
    // The pattern takes one dot-free part between ".d." and ".ts". For example, "styles.d.css.ts"
    // matches, while "a.d.x.y.ts" does not.
    return path.endsWith(".d.ts") || path.endsWith(".d.mts") || path.endsWith(".d.cts") || path.matches(".*\\.d\\.[^./]+\\.ts");
  }

  /**
   * A null file is not a declaration file.
   */
  public static boolean isDefinitionFile(@Nullable PsiFile file) {
    return file != null && isDefinitionFile(file.getName());
  }

  /**
   * The folder of the plug-in's TypeScript service script; when the plug-in is packed, its files are unpacked into the
   * system folder first.
   */
  public static @NotNull File getTypeScriptCompilerFolderFile() {
    // Only the first service file is looked up to find the folder.
    URL url = TypeScriptUtil.class.getClassLoader().getResource(SERVICE_FOLDER + "/" + SERVICE_FILES[0]);
    if (url == null) throw new IllegalStateException("The TypeScript service script is missing");
    try {
      // Resources on disk are used where they lie. Inside a jar they cannot be opened as files, so
      // they are copied out.
      if ("file".equals(url.getProtocol())) return new File(url.toURI()).getParentFile();
      Path folder = Path.of(PathManager.getSystemPath(), SERVICE_FOLDER);
      for (String name : SERVICE_FILES) {
        Path target = folder.resolve(name);
        Files.createDirectories(target.getParent());
        try (InputStream in = TypeScriptUtil.class.getClassLoader().getResourceAsStream(SERVICE_FOLDER + "/" + name)) {
          // Each copy replaces a file already there, so the files on disk match the plug-in's.
          Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        }
      }
      return folder.toFile();
    }
    catch (IOException e) {
      // IO errors leave as unchecked exceptions, so callers need not declare them.
      throw new UncheckedIOException(e);
    }
    catch (URISyntaxException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The package.json of the nearest folder above the file that is not in node_modules. */
  public static @Nullable VirtualFile getPackageJsonOutsideNodeModules(@NotNull VirtualFile file) {
    for (VirtualFile dir = file.getParent(); dir != null; dir = dir.getParent()) {
      VirtualFile packageJson = dir.findChild("package.json");
      // The trailing slash makes a folder named node_modules count as inside node_modules. For
      // example, /a/node_modules becomes /a/node_modules/, which contains /node_modules/.
      if (packageJson != null && !(dir.getPath() + "/").contains("/node_modules/")) return packageJson;
    }
    return null;
  }

  /**
   * The module augmentations, `declare module "name"` in a TypeScript module, of the files under the folder of the scope
   * element when it is a config or package.json, else of the project.
   */
  public static @NotNull Collection<TypeScriptModule> getAllAugmentationModules(@NotNull Project project, @NotNull PsiElement scope) {
    List<TypeScriptModule> result = new ArrayList<>();
    VirtualFile scopeFile = PsiUtilCore.getVirtualFile(scope);
    // A JS file as scope, or an element without a virtual file, widens the search to all content
    // roots. Any other element narrows it to its own folder.
    VirtualFile[] roots = scope instanceof JSFile || scopeFile == null ? ProjectRootManager.getInstance(project).getContentRoots()
                                                                       : new VirtualFile[]{scopeFile.getParent()};
    for (VirtualFile root : roots) collectAugmentations(PsiManager.getInstance(project), root, result);
    return result;
  }

  private static void collectAugmentations(PsiManager manager, VirtualFile file, List<TypeScriptModule> result) {
    if (file.isDirectory()) {
      // node_modules and hidden folders are not walked.
      if (!file.getName().equals("node_modules") && !file.getName().startsWith(".")) {
        for (VirtualFile child : file.getChildren()) collectAugmentations(manager, child, result);
      }
    }
    else if (file.getName().matches(".*\\.[mc]?tsx?") && manager.findFile(file) instanceof JSFile jsFile && ES6PsiUtil.isExternalModule(jsFile)) {
      // Only top-level external module declarations count; nested ones are not looked at.
      for (PsiElement child : jsFile.getChildren()) if (child instanceof TypeScriptModule module && module.isExternal()) result.add(module);
    }
  }

  /** The TypeScript folder the plug-in bundles next to its service script. */
  public static @NotNull File getTypeScriptExternalFolderFile() {
    // Unpacks the service files first when the plug-in is packed.
    return new File(getTypeScriptCompilerFolderFile(), "typescript");
  }

  /** The extensions of TypeScript files, each a replacement for a ".js" one. */
  public static final String[] TYPESCRIPT_EXTENSIONS = {".ts", ".tsx", ".d.ts", ".mts", ".cts", ".d.mts", ".d.cts"};
}
