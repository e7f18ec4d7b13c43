package org.midaza.lib;

import java.io.BufferedReader;
import java.io.IOException;

import org.midaza.Context;
import org.midaza.RuntimeEvents;
import org.midaza.core.LogImpl;
import org.midaza.core.RuntimeImpl;

/**
 * Reads console commands once the runtime has started: "exit", or the end of the input, stops the
 * runtime.
 */
public class ConsoleService implements RuntimeEvents {

  private RuntimeImpl runtime;
  private Context context;

  /**
   * Creates the service.
   *
   * @param runtime
   *          the runtime to stop
   * @param context
   *          the root context
   */
  public ConsoleService(RuntimeImpl runtime, Context context) {
    this.runtime = runtime;
    this.context = context;
  }

  /**
   * Starts reading console lines, when the log has a console reader.
   */
  public void runtimeStarted() {
    final LogImpl log = LogImpl.log;
    final BufferedReader reader = log.getConsoleReader();
    if (reader == null) {
      return;
    }
    final boolean prompt = !"true".equals(context.getProperty(".noPrompt", null));
    Thread thread = new Thread(new Runnable() {
      public void run() {
        while (true) {
          if (prompt) {
            log.prompt();
          }
          String line;
          try {
            line = reader.readLine();
          } catch (IOException e) {
            line = null;
          }
          if (line == null || "exit".equals(line.trim())) {
            runtime.stop();
            return;
          }
          if (!"".equals(line.trim())) {
            log.info("Unknown command: " + line.trim());
          }
        }
      }
    }, "console");
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * Does nothing: the console thread ends with the process.
   */
  public void runtimeStopping() {
  }
}
