/*
 * Reads the name and version of an installed Node package from its package.json and compares
 * version strings. Both getPackageVersion overloads resolve package.json inside the given folder
 * and delegate to getPackageVersionByPackageJson. That method keeps parsed results in a small
 * shared cache keyed by absolute path. An entry is reused only while its Timestamp, which combines
 * the file's last-modified time and its VFS modification stamp, still matches. Otherwise calc
 * streams the JSON with Gson and keeps only the top-level name and version. comparePackageVersions
 * stands alone: it ranks versions by SemVer and falls back to a text comparator for ties.
 */
package com.intellij.javascript.nodejs;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.FixedHashMap;
import com.intellij.util.text.SemVer;
import com.intellij.webcore.packaging.PackageVersionComparator;
import com.intellij.webcore.util.JsonUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class NodePackageVersionUtil {
  private static final Logger LOG = Logger.getInstance(NodePackageVersionUtil.class);
  /**
   * Shared across threads, so the FixedHashMap with capacity 10 is wrapped for synchronized
   * access.
   */
  private static final Map<String, TimestampedVersion> PACKAGE_VERSION_CACHE = Collections.synchronizedMap(new FixedHashMap<>(10));

  /**
   * @param packageDirPath path to the module directory (such as node_modules/jest)
   */
  public static @Nullable NodePackageVersion getPackageVersion(@NotNull String packageDirPath) {
    Path packageJson;
    try {
      // Path.of throws InvalidPathException for strings the platform cannot turn into a path. That
      // case is logged and null is returned instead of letting the exception escape.
      packageJson = Path.of(packageDirPath, "package.json");
    }
    catch (InvalidPathException e) {
      LOG.warn("Invalid path " + packageDirPath, e);
      return null;
    }
    return getPackageVersionByPackageJson(packageJson);
  }

  /**
   * @param packageDir path to the module directory (such as node_modules/jest)
   */
  public static @Nullable SemVer getPackageVersion(@NotNull Path packageDir) {
    NodePackageVersion packageVersion = getPackageVersionByPackageJson(packageDir.resolve("package.json"));
    // Drops the package name and returns only the parsed version. The result is null when there is
    // no readable package.json or no parsable version.
    return packageVersion != null ? packageVersion.getSemVer() : null;
  }

  private static @Nullable NodePackageVersion getPackageVersionByPackageJson(@NotNull Path packageJson) {
    // Missing files and directories return null before the cache is touched, so no entry is
    // created for them.
    if (!Files.isRegularFile(packageJson)) {
      return null;
    }
    // The absolute form is the key, so relative and absolute spellings of the same file share one
    // entry.
    String path = packageJson.toAbsolutePath().toString();
    TimestampedVersion cached = PACKAGE_VERSION_CACHE.get(path);
    Timestamp upToDateTimestamp = Timestamp.create(packageJson);
    // A null result from calc is cached too, so a malformed file is not parsed again until its
    // timestamp changes.
    if (cached == null || !cached.myTimestamp.equals(upToDateTimestamp)) {
      NodePackageVersion packageVersion = calc(packageJson);
      cached = new TimestampedVersion(upToDateTimestamp, packageVersion);
      PACKAGE_VERSION_CACHE.put(path, cached);
    }
    return cached.getPackageVersion();
  }

  private static @Nullable NodePackageVersion calc(@NotNull Path packageJson) {
    try (BufferedReader reader = Files.newBufferedReader(packageJson, StandardCharsets.UTF_8)) {
      JsonReader jsonReader = new JsonReader(reader);
      return parseNodePackageVersion(jsonReader);
    }
    catch (IOException e) {
      LOG.warn("Failed to parse " + packageJson, e);
      return null;
    }
  }

  private static @Nullable NodePackageVersion parseNodePackageVersion(@NotNull JsonReader reader) throws IOException {
    // Only a top-level JSON object is read. Any other top-level value is skipped and yields null.
    JsonToken token = reader.peek();
    if (token == JsonToken.BEGIN_OBJECT) {
      reader.beginObject();
      String name = null;
      SemVer semVer = null;
      while (reader.hasNext()) {
        String key = reader.nextName();
        // With duplicate keys the later value wins. A later version that yields null does not
        // clear an earlier parsed one.
        if ("version".equals(key)) {
          String value = JsonUtil.nextStringOrSkip(reader);
          if (value != null) {
            semVer = SemVer.parseFromText(value);
          }
        }
        else if ("name".equals(key)) {
          name = JsonUtil.nextStringOrSkip(reader);
        }
        else {
          // Nested objects and arrays under other keys are skipped whole, so the loop only ever
          // sees top-level keys.
          reader.skipValue();
        }
      }
      reader.endObject();
      return new NodePackageVersion(name, semVer);
    }
    reader.skipValue();
    return null;
  }

  /**
   * Similar to {@link com.intellij.webcore.packaging.PackageVersionComparator#compare} but it attempts to handle rc and old versions
   */
  public static int comparePackageVersions(@NotNull String version1, @NotNull String version2) {
    // Texts are trimmed first, so " 1.2.3" and "1.2.3" compare equal at the next check.
    version1 = version1.trim();
    version2 = version2.trim();
    if (version1.equals(version2)) return 0;
    SemVer ver1 = SemVer.parseFromText(version1), ver2 = SemVer.parseFromText(version2);
    // Text that SemVer cannot parse ranks lowest: two unparsable versions are equal, and an
    // unparsable one is below any parsable one.
    if (ver1 == null) {
      return ver2 == null ? 0 : -1;
    }
    if (ver2 == null) {
      return 1;
    }
    int result = ver1.compareTo(ver2);
    if (result == 0) {
      // .0-rc.2 < .0-rc.10 because beta of 2 is older than beta of 10
      // .0-beta < .0 because beta is older than fully released version
      if (version1.equals(ver1.getParsedVersion())) {
        return 1;
      }
      if (version2.equals(ver2.getParsedVersion())) {
        return -1;
      }
      // Only reached when both texts carry something beyond their parsed forms. Those raw strings
      // are then ordered by the general version comparator.
      result = PackageVersionComparator.VERSION_COMPARATOR.compare(version1, version2);
    }
    return result;
  }

  /**
   * myVfsModificationStamp: VFS modification stamp, -1 if the file is not in VFS or in unit test mode
   * myFileLastModified: data from Files.getLastModifiedTime, null if it could not be read
   */
  private static final class Timestamp {
    private final FileTime myFileLastModified;
    private final long myVfsModificationStamp;


    private Timestamp(@Nullable FileTime fileLastModified, long vfsModificationStamp) {
      myFileLastModified = fileLastModified;
      myVfsModificationStamp = vfsModificationStamp;
    }

    @Override
    public boolean equals(Object o) {
      // Both parts must match. Two null last-modified times, from files whose time could not be
      // read, count as equal.
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      Timestamp timestamp = (Timestamp)o;
      return myVfsModificationStamp == timestamp.myVfsModificationStamp &&
             Objects.equals(myFileLastModified, timestamp.myFileLastModified);
    }

    private static long getVfsModificationStamp(@NotNull Path packageJson) {
      // In unit test mode only the last-modified time decides whether a cache entry is still
      // valid.
      if (ApplicationManager.getApplication().isUnitTestMode()) {
        return -1L;
      }
      // A file that the VFS does not know yields -1, the same value as unit test mode.
      VirtualFile vfsPackageJson = LocalFileSystem.getInstance().findFileByNioFile(packageJson);
      return vfsPackageJson != null ? vfsPackageJson.getModificationStamp() : -1;
    }

    public static @NotNull Timestamp create(@NotNull Path packageJson) {
      FileTime lastModified;
      try {
        lastModified = Files.getLastModifiedTime(packageJson);
      }
      catch (IOException e) {
        // An unreadable time becomes null instead of failing, so the version can still be computed
        // and cached.
        lastModified = null;
      }
      long vfsModificationStamp = getVfsModificationStamp(packageJson);
      return new Timestamp(lastModified, vfsModificationStamp);
    }
  }

  private static final class TimestampedVersion {
    /**
     * The timestamp taken when the version was parsed. It is compared against a fresh Timestamp on
     * each lookup.
     */
    private final Timestamp myTimestamp;
    @Nullable
    private final NodePackageVersion myPackageVersion;

    private TimestampedVersion(@NotNull Timestamp timestamp, @Nullable NodePackageVersion packageVersion) {
      myTimestamp = timestamp;
      myPackageVersion = packageVersion;
    }

    public @Nullable NodePackageVersion getPackageVersion() {
      return myPackageVersion;
    }
  }

}
