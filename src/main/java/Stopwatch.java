/*
 * Measures running time minus paused spans, reading the clock from GameCanvas2.nowMillis or, when
 * a parent is given, from that parent's elapsed value, so pausing a parent freezes its children.
 */
import java.util.Random;

public final class Stopwatch {
  private int state = 0;
  private long accumulated;
  private long pauseStart;
  private long resumeStart;
  private Stopwatch parent;
  public int elapsed;
  public static Random random = new Random();

  public Stopwatch(Stopwatch parent) {
    this.parent = parent;
  }

  public final void resume() {
    long now = this.currentTime();
    // States: 0 reset, 1 running, 2 paused; resuming from a pause adds the paused span to
    // accumulated.
    switch (this.state) {
      case 0:
        this.resumeStart = now;
        break;
      case 1:
        break;
      case 2:
        this.accumulated += now - this.pauseStart;
    }

    this.state = 1;
    this.updateElapsed();
  }

  public final void pause() {
    // Freezes elapsed at the moment of pausing; only a running stopwatch pauses.
    if (this.state != 1) {
      return;
    }
    this.updateElapsed();
    this.pauseStart = this.currentTime();
    this.state = 2;
  }

  public final void reset() {
    this.elapsed = 0;
    this.accumulated = 0L;
    this.resumeStart = this.pauseStart = 0L;
    this.state = 0;
  }

  public final void updateElapsed() {
    if (this.state == 1) {
      // Example: resume at 1000, pause at 1500, resume at 2000 and update at 2300 gives 2300 -
      // 1000 - 500 = 800.
      this.elapsed = (int)(this.currentTime() - this.resumeStart - this.accumulated);
    }

  }

  private long currentTime() {
    if (this.parent == null) {
      return GameCanvas2.nowMillis();
    }
    return (long)this.parent.elapsed;
  }
}
