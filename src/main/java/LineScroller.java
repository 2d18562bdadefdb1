/**
 * Reveals the page one character per 30 ms, then line by line, and lets key code 4 jump the reveal
 * ahead or turn the page through advancePage.
 */
public final class LineScroller extends PagedText {
	public LineScroller() {
		this.wrapping = true;
	}

	public final boolean isLastPage() {
		// The page is finished once its last line is fully revealed.
		if (revealLine == pageIndex + linesOnPage - 1 && charProgress >= lineLengths[revealLine]) {
			return true;
		}
		return false;
	}

	public final void handleKey() {
		if ((!running && this.isLastPage()) || Main.pollKey() != 4) {
			if (!this.isLastPage()) {
				// A finished line hands over to the next one; revealOffset tracks where that line
				// starts.
				if (charProgress >= lineLengths[revealLine]) {
					charProgress = 0;
					int style = Main.lineStyle(-1, text, revealOffset, this.headingStyle, this.textStyle);
					accumulated += Main.lineHeight(style);
					revealOffset += lineLengths[revealLine];
					++revealLine;
				} else {
					Stopwatch watch = Main.timer;
					int now = watch.elapsed;
					int ticks;
					// lastTime moves only once 30 ms have passed, so shorter calls add up: 20 ms
					// gives no tick, and another 20 ms gives one.
					if ((ticks = (now - lastTime) / 30) > 0) {
						lastTime = now;
					}

					charProgress += ticks;
					if (charProgress >= lineLengths[revealLine]) {
						charProgress = lineLengths[revealLine];
					}
				}

				boolean finished = false;
				if (this.isLastPage()) {
					finished = true;
					Main.updateButtons();
				}

				Main.requestRepaint(finished);
			}
		} else {
			Main.lastPressTime = 0L;
			this.advancePage();
		}
	}
}
