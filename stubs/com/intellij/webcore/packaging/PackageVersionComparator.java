// Stand-in for the IDE platform's PackageVersionComparator: orders version strings part by part, numbers
// as numbers, so that "1.0-rc.2" comes before "1.0-rc.10".
package com.intellij.webcore.packaging;

import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PackageVersionComparator {
  private static final Pattern PART = Pattern.compile("\\d+|[^\\d.\\-+_]+");

  public static final Comparator<String> VERSION_COMPARATOR = (a, b) -> {
    Matcher ma = PART.matcher(a), mb = PART.matcher(b);
    while (true) {
      boolean hasA = ma.find(), hasB = mb.find();
      if (!hasA || !hasB) return Boolean.compare(hasA, hasB);
      String pa = ma.group(), pb = mb.group();
      boolean na = Character.isDigit(pa.charAt(0)), nb = Character.isDigit(pb.charAt(0));
      int c = na && nb ? new java.math.BigInteger(pa).compareTo(new java.math.BigInteger(pb)) : na != nb ? (na ? 1 : -1) : pa.compareTo(pb);
      if (c != 0) return c;
    }
  };
}
