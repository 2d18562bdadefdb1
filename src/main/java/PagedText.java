/**
 * Splits a shared text into lines and pages and keeps the paging state in static fields, so every
 * instance works on the same text and position. setText or configure resets that state. layoutPage
 * measures lines from pageIndex, the first shown line, until the vertical range is full, and the
 * key handlers move pageIndex and lay the page out again. Line lengths are cached in lineLengths,
 * and recalcOffset rebuilds textOffset as their sum, so earlier lines must be measured before
 * later pages are shown.
 */
public class PagedText {
  public boolean enabled = false;
  public long packedRange;
  public boolean inclusive = false;
  public boolean wrapping = false;
  public boolean autoScroll = false;
  public boolean prefixed = false;
  public boolean stopAtMarker = true;
  public int textStyle;
  public int headingStyle;
  public static boolean running = false;
  public static String text;
  public static int pageIndex = 0;
  public static int textOffset = 0;
  /**
   * Length in characters of each line, for at most 70 lines; -1 means not measured yet.
   */
  public static short[] lineLengths = new short[70];
  public static int linesOnPage = 0;
  public static int lineIndex;
  public static int skipCount;
  public static int revealLine;
  public static int revealOffset;
  public static int accumulated;
  public static int lastTime;
  public static int charProgress;
  private int rangeStart;
  private int rangeEnd;
  private int markerStyle;

  public final void startAutoScroll(boolean redraw) {
    this.autoScroll = true;
    lastTime = Main.timer.elapsed;
  }

  public final void advancePage() {
    if (this.isLastPage()) {
      // While a delay is pending, the first press only cancels it.
      if (this.autoScroll && skipCount > 0) {
        skipCount = 0;
      } else {
        pageIndex += linesOnPage;
        if (this.wrapping) {
          charProgress = 0;

          // Keeps revealOffset equal to the text offset of line revealLine, so the reveal restarts at
          // the new page's first line.
          for (int cursor = revealLine; cursor < pageIndex; ++cursor) {
            revealOffset += lineLengths[cursor];
          }

          revealLine = pageIndex;
          accumulated = 0;
        }

        if (this.inclusive) {
          lineIndex = -1;
          // The last, partly shown line of an inclusive layout becomes the new first line.
          --pageIndex;
        }
      }

      this.layoutPage();
    } else {
      // Scroll to end of page
      for (int cursor = revealLine; cursor < pageIndex + linesOnPage - 1; ++cursor) {
        revealOffset += lineLengths[cursor];
      }
      revealLine = pageIndex + linesOnPage - 1;
      charProgress = lineLengths[revealLine];
    }

    lastTime = Main.timer.elapsed;
    Main.requestRepaint(true);
  }

  public boolean isLastPage() {
    return true;
  }

  public final void layoutPage() {
    int y = lineIndex + 1;
    linesOnPage = 0;
    recalcOffset();
    int offset = textOffset;
    int textLength = text.length();

    int style = -1;
    // Lines are added until the y position reaches rangeEnd or the 70-entry cache is full.
    while (offset < textLength && y < this.rangeEnd && pageIndex + linesOnPage < 70) {
      style = Main.lineStyle(style, text, offset, this.headingStyle, this.textStyle);

      if (lineLengths[pageIndex + linesOnPage] < 0) {
        lineLengths[pageIndex + linesOnPage] = (short)Main.lineLength(style, this.rangeStart, text, offset);
      }

      y += Main.lineHeight(style);
      // Inclusive layout also counts a line that only partly fits, but the offset is not moved
      // past that line.
      if (this.inclusive ? y < this.rangeEnd : y <= this.rangeEnd) {
        offset += lineLengths[pageIndex + linesOnPage];
        if (!this.inclusive)
          ++linesOnPage;
      }

      if (this.inclusive)
        ++linesOnPage;

      int lineStart = offset - lineLengths[pageIndex + linesOnPage - 1];
      int pageBreakIndex;
      // A {p} marker that starts inside the line just counted ends the page after that line.
      if ((pageBreakIndex = text.indexOf("{p}", lineStart)) >= lineStart && pageBreakIndex < offset && this.stopAtMarker) {
        break;
      }
    }

    boolean newRunning;
    // The page is still running while text remains past the laid-out lines; updateButtons is
    // called only when this flips.
    if ((newRunning = offset < textLength && pageIndex + linesOnPage < 70 ? true : this.inclusive && this.prefixed && textOffset < textLength) != running) {
      running = newRunning;
      Main.updateButtons();
    }
  }

  public final int getMarkerStyle() {
    // -128 is returned once the text has ended or while auto-scrolling.
    return !running && this.isLastPage() || this.autoScroll ? -128 : this.markerStyle;
  }

  public static void recalcOffset() {
    textOffset = 0;

    for (int i = 0; i < pageIndex; ++i) {
      textOffset += lineLengths[i];
    }
  }

  public final void previousPage() {
    int markerSeen = 0;
    int offset = textOffset;

    // Steps back one line at a time while the summed heights fit within rangeEnd; meeting a second
    // page-break marker stops the walk, leaving pageIndex on the line just after that marker's
    // line.
    for (int height = Main.lineHeight(Main.lineStyle(-1, text, offset, this.headingStyle, this.textStyle)); height <= this.rangeEnd && pageIndex > 0; height += Main.lineHeight(Main.lineStyle(-1, text, offset, this.headingStyle, this.textStyle))) {
      int lineStart = offset - lineLengths[pageIndex - 1];
      int markerIndex;
      if ((markerIndex = text.indexOf("{p}", lineStart)) >= lineStart && markerIndex < offset && this.stopAtMarker) {
        if ((markerSeen & 1) != 0) {
          return;
        }

        markerSeen |= 1;
      }

      --pageIndex;
      offset = lineStart;
    }

  }

  public final void configure(long packedRange, int textStyle, int headingStyle, int markerStyle) {
    this.packedRange = packedRange;
    // Example: 0x001000C8 gives rangeStart 16 and rangeEnd 200.
    this.rangeStart = (int)(packedRange >> 16) & '\uffff';
    this.rangeEnd = (int)packedRange & '\uffff';
    this.textStyle = textStyle;
    this.headingStyle = headingStyle;
    pageIndex = 0;
    textOffset = 0;
    running = true;
    this.markerStyle = markerStyle;
    resetWidths();
  }

  public final void setText(String newText) {
    text = newText;
    resetWidths();
    pageIndex = 0;
    textOffset = 0;
    running = true;
    lineIndex = -1;
    if (this.prefixed) {
      // skipCount starts at rangeEnd, a delay that the auto-scroll counts down before any lines
      // move.
      skipCount = this.rangeEnd;
      this.startAutoScroll(true);
    } else {
      skipCount = 0;
    }

    charProgress = 0;
    revealLine = 0;
    revealOffset = 0;
    accumulated = 0;
    lastTime = Main.timer.elapsed;
    this.layoutPage();
  }

  public void handleKey() {
    int key = Main.pollKey();
    int oldPageIndex = pageIndex;
    if (key == 1) {
      this.previousPage();
    } else if (key == 4) {
      pageIndex += linesOnPage;
    }

    if (pageIndex < 0)
      pageIndex = 0;
    else if (pageIndex > oldPageIndex && !running)
      pageIndex = oldPageIndex;

    if (pageIndex != oldPageIndex) {
      this.layoutPage();
      Main.requestRepaint(true);
      Main.lastPressTime = 0L;
    }
  }

  private static void resetWidths() {
    for (int i = 0; i < 70; ++i) {
      lineLengths[i] = -1;
    }

  }
}
