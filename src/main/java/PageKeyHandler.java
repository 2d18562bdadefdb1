public final class PageKeyHandler extends PagedText {
	public PageKeyHandler() {
		this.stopAtMarker = false;
	}

	public final void handleKey() {
		int now = Main.timer.elapsed;
		int newLastTime;
		// The result is negated when lastTime already equals lastKeyPressTime and either guard holds;
		// any negative result ends the call before a key is polled.
		if ((newLastTime = (PagedText.lastTime == Main.lastKeyPressTime && (Main.lastKeyPressTime < Main.lastKeyReleaseTime || now - Main.lastKeyPressTime < 800) ? -Main.lastKeyPressTime : Main.lastKeyPressTime)) < 0) {
			return;
		}

		int key = Main.pollKey();
		int oldPageIndex = PagedText.pageIndex;
		if (key == 1) {
			if (this.stopAtMarker) {
				this.previousPage();
			} else {
				--PagedText.pageIndex;
			}
		} else if (key == 4) {
			if (this.stopAtMarker) {
				PagedText.pageIndex += PagedText.linesOnPage;
			} else {
				++PagedText.pageIndex;
			}
		}

		if (PagedText.pageIndex < 0)
			PagedText.pageIndex = 0;
		else if (PagedText.pageIndex > oldPageIndex && !PagedText.running)
			PagedText.pageIndex = oldPageIndex;

		if (PagedText.pageIndex != oldPageIndex) {
			this.layoutPage();
			Main.requestRepaint(true);
			PagedText.lastTime = newLastTime;
		}
	}
}
