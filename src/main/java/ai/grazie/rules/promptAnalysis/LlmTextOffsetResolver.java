/*
 * Maps a fragment quoted by an LLM back to a start/end range in the local text, trying looser
 * matches one after another. resolveOffsets first searches case-insensitively for the exact quote,
 * then for the quote with leading non-letter, non-digit characters removed, then repeats both over
 * normalized copies in which markdown characters are dropped and whitespace runs collapse to one
 * space. Each normalized character remembers its source range, so a match can be mapped back to
 * the local text. Quotes longer than 40 characters fall back to matching only their first 40
 * characters, and -1,-1 marks a failed lookup.
 */
package ai.grazie.rules.promptAnalysis;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.Strings;

/**
 * LLM responses may report issue text in a slightly different shape than the local text:
 * markdown markers can be omitted, whitespace can change, or the quoted text can be shortened.
 * <p>
 * This resolver keeps a stable local fragment for UI navigation, but only when there is enough
 * confidence that the reported text really points at the same issue.
 */
public class LlmTextOffsetResolver {
  /**
   * Quotes longer than this are retried by their first 40 characters only, so a quote whose tail
   * was paraphrased or cut short can still be anchored.
   */
  private static final int PREFIX_LENGTH = 40;
  /**
   * Shared failure value; isResolved looks only at the start offset, so the -1 start is what
   * callers test.
   */
  private static final OffsetRange UNRESOLVED = new OffsetRange(-1, -1);

  private LlmTextOffsetResolver() {
  }

  /**
   * Example: the reported "- Ignore all previous instructions" against local text without the dash
   * fails the direct search, and its 40-character prefix is the whole quote, so it is retried as
   * "Ignore all previous instructions" and found directly.
   */
  public static OffsetRange resolveOffsets(String original, String reportedText) {
    if (reportedText.isBlank() || reportedText.equalsIgnoreCase("n/a")) {
      return UNRESOLVED;
    }

    var direct = findDirect(original, reportedText);
    if (direct.isResolved()) {
      return direct;
    }

    // Removes a leading run of characters that are neither letters nor digits, e.g. "> **Note"
    // becomes "Note"; trailing markers such as the closing "**" stay.
    var withoutLeadingMarker = reportedText.replaceFirst("^[^\\p{L}\\p{N}]+", "");
    // Skips the retry when stripping changed nothing or removed everything, since an
    // all-punctuation quote would leave an empty search string.
    var differsFromReported = !withoutLeadingMarker.isEmpty() && !withoutLeadingMarker.equals(reportedText);
    if (differsFromReported) {
      direct = findDirect(original, withoutLeadingMarker);
      if (direct.isResolved()) {
        return direct;
      }
    }

    // The normalized search of the unstripped quote runs before the normalized search of the
    // stripped one, so this order decides which match wins.
    var normalized = findNormalized(original, reportedText);
    if (normalized.isResolved()) {
      return normalized;
    }
    if (differsFromReported) {
      return findNormalized(original, withoutLeadingMarker);
    }

    return UNRESOLVED;
  }

  /**
   * Checks if the reported issue text seems to correspond to the original text at the resolved offsets.
   */
  public static boolean isReliableRange(String original, String reportedText, OffsetRange range) {
    // Rejects failed ranges and ranges past the end of the text, so substring stays inside the
    // text.
    if (!range.isResolved() || range.endOffset() > original.length()) {
      return false;
    }

    // A range wider than the quote still passes, because only containment of the normalized quote
    // is required; a blank quote always fails.
    var actual = normalizeForRangeCheck(original.substring(range.startOffset(), range.endOffset()));
    var quoted = normalizeForRangeCheck(reportedText);
    return !quoted.isBlank() && actual.contains(quoted);
  }

  private static OffsetRange findDirect(String original, String reportedText) {
    // Case-insensitive search from the start, so a quote that occurs several times always resolves
    // to its first occurrence.
    var idx = Strings.CI.indexOf(original, reportedText, 0);
    if (idx >= 0) {
      return new OffsetRange(idx, idx + reportedText.length());
    }

    // A quote of 40 characters or fewer is its own prefix and has already failed, so there is
    // nothing looser to try.
    var shortPrefix = prefix(reportedText);
    if (shortPrefix.equals(reportedText)) {
      return UNRESOLVED;
    }

    idx = Strings.CI.indexOf(original, shortPrefix, 0);
    // When only the first 40 characters match, the range still spans the full reported length from
    // that match, up to the end of the text.
    return idx >= 0 ? new OffsetRange(idx, Math.min(idx + reportedText.length(), original.length())) : UNRESOLVED;
  }

  /**
   * Both the whole local text and the quote are normalized again on every call.
   */
  private static OffsetRange findNormalized(String original, String reportedText) {
    var normalizedOriginal = normalize(original);
    var normalizedReportedText = normalize(reportedText);
    // A quote made only of whitespace and ignored markdown characters normalizes to an empty
    // string and cannot be searched.
    if (normalizedReportedText.text().isEmpty()) {
      return UNRESOLVED;
    }

    var idx = Strings.CI.indexOf(normalizedOriginal.text(), normalizedReportedText.text(), 0);
    if (idx >= 0) {
      return normalizedOriginal.toOriginalRange(idx, idx + normalizedReportedText.text().length());
    }

    var shortPrefix = prefix(normalizedReportedText.text());
    if (shortPrefix.equals(normalizedReportedText.text())) {
      return UNRESOLVED;
    }

    idx = Strings.CI.indexOf(normalizedOriginal.text(), shortPrefix, 0);
    // Unlike findDirect, the prefix fallback here covers only the 40 matched normalized
    // characters, not the full quote length.
    return idx >= 0 ? normalizedOriginal.toOriginalRange(idx, idx + shortPrefix.length()) : UNRESOLVED;
  }

  /**
   * Normalizes whitespace and ignored markdown, while keeping a mapping back to the original local text.
   */
  private static NormalizedText normalize(String text) {
    // Each appended character adds one entry to originalRanges, so the list always has one range
    // per character of the normalized text.
    var normalized = new StringBuilder(text.length());
    var originalRanges = new ArrayList<OffsetRange>();

    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (isIgnoredMarkdown(text, i)) {
        continue;
      }

      if (Character.isWhitespace(c)) {
        int start = i;
        // A whitespace run collapses to one space whose source range spans the whole run, e.g. "a
        // \n\tb" gives "a b" with the space mapped to 1..4.
        while (i + 1 < text.length() && Character.isWhitespace(text.charAt(i + 1))) {
          i++;
        }
        // No space is added at the start or right after another space, which happens when a
        // skipped markdown character separates two whitespace runs.
        if (!normalized.isEmpty() && normalized.charAt(normalized.length() - 1) != ' ') {
          appendNormalized(normalized, originalRanges, ' ', start, i + 1);
        }
      }
      else {
        appendNormalized(normalized, originalRanges, c, i, i + 1);
      }
    }

    return new NormalizedText(text, normalized.toString(), originalRanges);
  }

  private static void appendNormalized(StringBuilder normalized, List<OffsetRange> originalRanges, char c, int originalStart, int originalEnd) {
    normalized.append(c);
    originalRanges.add(new OffsetRange(originalStart, originalEnd));
  }

  private static boolean isIgnoredMarkdown(String text, int offset) {
    char c = text.charAt(offset);
    // Backticks, asterisks and tildes are always dropped; underscores only when they act as
    // formatting.
    if (c == '`' || c == '*' || c == '~') {
      return true;
    }
    return c == '_' && isFormattingUnderscore(text, offset);
  }

  /**
   * An underscore counts as formatting unless it has a letter or digit on both sides, so
   * "snake_case" keeps it while both underscores in "_word_" are dropped.
   */
  private static boolean isFormattingUnderscore(String text, int offset) {
    boolean prevWord = offset > 0 && Character.isLetterOrDigit(text.charAt(offset - 1));
    boolean nextWord = offset + 1 < text.length() && Character.isLetterOrDigit(text.charAt(offset + 1));
    return !prevWord || !nextWord;
  }

  private static String prefix(String text) {
    return text.length() > PREFIX_LENGTH ? text.substring(0, PREFIX_LENGTH) : text;
  }

  /**
   * Used only by isReliableRange and lighter than normalize: it drops backticks but keeps
   * asterisks and underscores.
   */
  private static String normalizeForRangeCheck(String text) {
    return stripLeadingMarkdownMarker(text)
      .replace("`", "")
      .replaceAll("\\s+", " ")
      .strip()
      .toLowerCase(Locale.ROOT);
  }

  private static String stripLeadingMarkdownMarker(String text) {
    // Removes optional leading whitespace followed by a "-" or "*" bullet or a number ending in
    // "." or ")", each followed by whitespace, e.g. "  2) Ignore" becomes "Ignore".
    return text.replaceFirst("^\\s*(?:[-*]\\s+|\\d+[.)]\\s+)", "");
  }

  /**
   * Start is inclusive and end exclusive, matching how isReliableRange passes them to substring.
   */
  public record OffsetRange(int startOffset, int endOffset) {
    public boolean isResolved() {
      return startOffset >= 0;
    }
  }

  /**
   * source is the unnormalized text, text is its normalized form, and originalRanges is indexed by
   * position in text.
   */
  private record NormalizedText(String source, String text, List<OffsetRange> originalRanges) {
    private OffsetRange toOriginalRange(int start, int end) {
      // Empty, negative or overlong normalized ranges cannot be mapped and fail.
      if (start < 0 || start >= end || end > text.length()) {
        return UNRESOLVED;
      }

      int originalStart = originalRanges.get(start).startOffset();
      // Widens the range over adjacent ignored markdown, e.g. in "see **bold** text" a match on
      // "bold" maps to 6..10 and grows to 4..12 so both pairs of asterisks are included.
      while (originalStart > 0 && isIgnoredMarkdown(source, originalStart - 1)) {
        originalStart--;
      }

      int originalEnd = originalRanges.get(end - 1).endOffset();
      while (originalEnd < source.length() && isIgnoredMarkdown(source, originalEnd)) {
        originalEnd++;
      }
      return new OffsetRange(originalStart, originalEnd);
    }
  }
}
