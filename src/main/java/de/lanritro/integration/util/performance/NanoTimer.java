package de.lanritro.integration.util.performance;

/**
 * Measures the time that runs between start and stop, less the pauses.
 */
public class NanoTimer {
  private long elapsed;
  private long since;

  public void start() {
    elapsed = 0;
    since = System.nanoTime();
  }

  public void pause() {
    elapsed += System.nanoTime() - since;
  }

  public void resume() {
    since = System.nanoTime();
  }

  public void stop() {
    pause();
  }

  public long elapsedInMillis() {
    return elapsed / 1000000;
  }
}
