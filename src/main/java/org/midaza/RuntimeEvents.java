package org.midaza;

/**
 * Receives the runtime's start and stop events.
 */
public interface RuntimeEvents {

  /**
   * Called when the runtime has started.
   */
  void runtimeStarted();

  /**
   * Called when the runtime is stopping.
   */
  void runtimeStopping();
}
