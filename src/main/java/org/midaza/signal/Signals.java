package org.midaza.signal;

import org.midaza.core.LogImpl;

import sun.misc.Signal;
import sun.misc.SignalHandler;

/**
 * Ignores SIGHUP while the runtime runs.
 */
public class Signals {

  private static SignalHandler oldHupHandler;

  private Signals() {
  }

  /**
   * Ignores SIGHUP and keeps the former handler.
   *
   * @param log
   *          the log for errors
   */
  public static void ignoreHup(LogImpl log) {
    try {
      oldHupHandler = Signal.handle(new Signal("HUP"), SignalHandler.SIG_IGN);
    } catch (IllegalArgumentException e) {
      log.error("Unable to ignore SIGHUP: " + e.getMessage());
    }
  }

  /**
   * Puts back the SIGHUP handler that ignoreHup replaced.
   *
   * @param log
   *          the log for errors
   */
  public static void resetHup(LogImpl log) {
    try {
      Signal.handle(new Signal("HUP"), oldHupHandler);
    } catch (IllegalArgumentException e) {
      log.error("Unable to reset SIGHUP: " + e.getMessage());
    }
  }
}
