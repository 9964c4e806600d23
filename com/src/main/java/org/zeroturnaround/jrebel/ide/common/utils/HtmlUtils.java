/*
 * Pulls anchor targets out of HTML text with one regular expression rather than an HTML parser.
 */
package org.zeroturnaround.jrebel.ide.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HtmlUtils {
  /**
   * Matches an a tag followed by whitespace, then an href quoted with either quote mark; case is
   * ignored, and group 1 is the target, which may be empty.
   */
  private static final Pattern HREF = Pattern.compile("<a\\s[^>]*?href\\s*=\\s*[\"']([^\"']*)[\"']", Pattern.CASE_INSENSITIVE);

  private HtmlUtils() {
  }

  /**
   * The href targets of the anchors in a text, in order.
   */
  public static List<String> extractAllLinks(String html) {
    List<String> links = new ArrayList<>();
    Matcher matcher = HREF.matcher(html);
    while (matcher.find()) {
      links.add(matcher.group(1));
    }
    return links;
  }
}
