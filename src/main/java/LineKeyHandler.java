/**
 * Scrolls the shared page line by line, from elapsed ticks while auto-scrolling or from key codes
 * 1 and 4 otherwise. Both paths shift the negative lineIndex and roll pageIndex forward or back
 * one line once lineIndex passes the first line's height, then lay out the page again and repaint.
 */
public final class LineKeyHandler extends PagedText {
	public LineKeyHandler() {
		this.inclusive = true;
		this.stopAtMarker = false;
	}

	public final void handleKey() {
		if (this.autoScroll) {
			Stopwatch watch = Main.timer;
			int now = watch.elapsed;
			if (PagedText.running) {
				int ticks;
				// At least one tick is applied per call.
				if ((ticks = ((now - PagedText.lastTime) / Main.tickLength)) <= 1)
					ticks = 1;

				PagedText.lastTime = now;
				if (PagedText.skipCount > 0)
					PagedText.skipCount -= ticks;
				else {
					PagedText.lineIndex -= ticks;
					int width;
					// Example: height 12, lineIndex -11 and two ticks give -13; -13 + 12 < 0, so
					// the page starts one line later at lineIndex -1.
					if (((width = Main.lineHeight(Main.lineStyle(-1, PagedText.text, PagedText.textOffset, this.headingStyle, this.textStyle))) + PagedText.lineIndex) < 0) {
						++PagedText.pageIndex;
						PagedText.lineIndex = width + PagedText.lineIndex;
					}
				}

				this.layoutPage();
				Main.requestRepaint(true);
			}
		} else {
			int key = Main.pollKey();
			int oldLineIndex = PagedText.lineIndex;
			int oldSkipCount = PagedText.skipCount;
			int width = Main.lineHeight(Main.lineStyle(-1, PagedText.text, PagedText.textOffset, this.headingStyle, this.textStyle));
			if (PagedText.skipCount > 0) {
				if (key == 1) {
					++PagedText.skipCount;
				} else if (key == 4) {
					--PagedText.skipCount;
				}
			} else {
				if (key == 1) {
					++PagedText.lineIndex;
				} else if (key == 4) {
					--PagedText.lineIndex;
				}
			}

			if (PagedText.lineIndex != oldLineIndex) {
				if (PagedText.lineIndex < oldLineIndex) {
					if (PagedText.running) {
						if ((width + PagedText.lineIndex) < 0) {
							++PagedText.pageIndex;
							PagedText.lineIndex = width + PagedText.lineIndex;
						}
					} else {
						// When not running, the end of the text is already shown, so the step is
						// undone.
						PagedText.lineIndex = oldLineIndex;
					}
				} else {
					int newLineIndex = -1;
					// Reaching zero steps back one line and offsets lineIndex by that line's
					// height; at the first line lineIndex stays -1.
					if (PagedText.lineIndex >= 0) {
						if (PagedText.pageIndex > 0) {
							--PagedText.pageIndex;
							PagedText.recalcOffset();
							newLineIndex = -Main.lineHeight(Main.lineStyle(-1, PagedText.text, PagedText.textOffset, this.headingStyle, this.textStyle)) + PagedText.lineIndex;
						}

						PagedText.lineIndex = newLineIndex;
					}
				}
			}

			if (PagedText.lineIndex != oldLineIndex || PagedText.skipCount != oldSkipCount) {
				this.layoutPage();
				Main.requestRepaint(true);
			}

		}
	}
}
