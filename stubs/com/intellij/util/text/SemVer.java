// Stand-in for the IDE platform's SemVer: a major.minor.patch version with an optional pre-release,
// ordered as semver.org orders versions.
package com.intellij.util.text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SemVer implements Comparable<SemVer> {
  private static final Pattern PATTERN = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)(?:-([0-9A-Za-z.-]+))?(?:\\+[0-9A-Za-z.-]+)?");

  private final String myRawVersion;
  private final int myMajor;
  private final int myMinor;
  private final int myPatch;
  private final String myPreRelease;

  public SemVer(@NotNull String rawVersion, int major, int minor, int patch, @Nullable String preRelease) {
    myRawVersion = rawVersion;
    myMajor = major;
    myMinor = minor;
    myPatch = patch;
    myPreRelease = preRelease;
  }

  public static @Nullable SemVer parseFromText(@Nullable String text) {
    Matcher m = text == null ? null : PATTERN.matcher(text);
    if (m == null || !m.matches()) return null;
    try {
      return new SemVer(text, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), m.group(4));
    }
    catch (NumberFormatException e) {
      return null;
    }
  }

  public @NotNull String getRawVersion() {
    return myRawVersion;
  }

  public int getMajor() {
    return myMajor;
  }

  public int getMinor() {
    return myMinor;
  }

  public int getPatch() {
    return myPatch;
  }

  public @Nullable String getPreRelease() {
    return myPreRelease;
  }

  /** The version without pre-release or build parts: "major.minor.patch". */
  public @NotNull String getParsedVersion() {
    return myMajor + "." + myMinor + "." + myPatch;
  }

  @Override
  public int compareTo(@NotNull SemVer o) {
    int result = myMajor != o.myMajor ? Integer.compare(myMajor, o.myMajor)
                 : myMinor != o.myMinor ? Integer.compare(myMinor, o.myMinor) : Integer.compare(myPatch, o.myPatch);
    if (result != 0 || Objects.equals(myPreRelease, o.myPreRelease)) return result;
    // a version without a pre-release is newer than one with it
    if (myPreRelease == null) return 1;
    if (o.myPreRelease == null) return -1;
    String[] a = myPreRelease.split("\\."), b = o.myPreRelease.split("\\.");
    for (int i = 0; i < Math.min(a.length, b.length); i++) {
      boolean aNumeric = a[i].matches("\\d+"), bNumeric = b[i].matches("\\d+");
      int c = aNumeric && bNumeric ? Long.compare(Long.parseLong(a[i]), Long.parseLong(b[i]))
              : aNumeric != bNumeric ? (aNumeric ? -1 : 1) : a[i].compareTo(b[i]);
      if (c != 0) return c;
    }
    return Integer.compare(a.length, b.length);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof SemVer v && compareTo(v) == 0;
  }

  @Override
  public int hashCode() {
    return Objects.hash(myMajor, myMinor, myPatch, myPreRelease);
  }

  @Override
  public String toString() {
    return myRawVersion;
  }
}
