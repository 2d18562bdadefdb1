public final class LineScroller extends PagedText {
	public LineScroller() {
		this.wrapping = true;
	}

	public final boolean isLastPage() {
		// True only when the reveal has reached the end of the page's last line.
		if (widthCursor == pageIndex + linesOnPage - 1 && charProgress >= lineLengths[widthCursor]) {
			return true;
		}
		return false;
	}

	public final void handleKey() {
		// pollKey runs only when there is still something to show or more text to come.
		if ((!running && this.isLastPage()) || Main.pollKey() != 4) {
			if (!this.isLastPage()) {
				// A finished line hands over to the next one; widthSum tracks where that line
				// starts.
				if (charProgress >= lineLengths[widthCursor]) {
					charProgress = 0;
					int ch = Main.decodeChar(-1, text, widthSum, this.layoutB, this.layoutA);
					accumulated += Main.charWidth(ch);
					widthSum += lineLengths[widthCursor];
					++widthCursor;
				} else {
					Stopwatch watch = Main.timer;
					int now = watch.elapsed;
					int ticks;
					// One character per 30 time units; 75 gives 2 and the remainder is lost as
					// lastTime jumps to now.
					if ((ticks = (now - lastTime) / 30) > 0) {
						lastTime = now;
					}

					charProgress += ticks;
					if (charProgress >= lineLengths[widthCursor]) {
						charProgress = lineLengths[widthCursor];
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
