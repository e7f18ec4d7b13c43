package org.midaza.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.midaza.LogErrorException;
import org.midaza.LogFatalException;

/**
 * The runtime's log. Messages go to the console output and, when one is open, to the log file.
 */
public class LogImpl {

  /**
   * The log of the current launch.
   */
  public static LogImpl log;

  private static final String[] LEVELS = { "info", "verbose", "debug", "trace" };
  private static final int VERBOSE = 1;
  private static final int DEBUG = 2;
  private static final int TRACE = 3;

  private int level;
  private boolean warning;
  private boolean quiet;
  private String prefix = "";
  private String programName;
  private PrintStream consoleOutput = System.out;
  private PrintStream fileOutput;
  private BufferedReader consoleReader;

  /**
   * Sets the stream for console output.
   *
   * @param consoleOutput
   *          the console output stream
   */
  public void setConsoleOutput(PrintStream consoleOutput) {
    this.consoleOutput = consoleOutput;
  }

  /**
   * Keeps the reader that the console reads.
   *
   * @param consoleReader
   *          the console input, or null for none
   */
  public void setConsoleReader(BufferedReader consoleReader) {
    this.consoleReader = consoleReader;
  }

  /**
   * Returns the reader that the console reads.
   *
   * @return the console input, or null when there is no console
   */
  public BufferedReader getConsoleReader() {
    return consoleReader;
  }

  /**
   * Sets the program name shown in the console prompt.
   *
   * @param programName
   *          the program name
   */
  public void setProgramName(String programName) {
    this.programName = programName;
  }

  /**
   * Sets the prefix written before each message line.
   *
   * @param prefix
   *          the prefix
   */
  public void setPrefix(String prefix) {
    this.prefix = prefix;
  }

  /**
   * Shows warnings whatever the level.
   *
   * @param warning
   *          true to show warnings
   */
  public void setWarning(boolean warning) {
    this.warning = warning;
  }

  /**
   * Sets the verbose level.
   *
   * @param verbose
   *          true for the verbose level
   */
  public void setVerbose(boolean verbose) {
    level = verbose ? VERBOSE : 0;
  }

  /**
   * Sets the debug level.
   *
   * @param debug
   *          true for the debug level
   */
  public void setDebug(boolean debug) {
    level = debug ? DEBUG : 0;
  }

  /**
   * Sets the trace level.
   *
   * @param trace
   *          true for the trace level
   */
  public void setTrace(boolean trace) {
    level = trace ? TRACE : 0;
  }

  /**
   * Sets the level by name: info, verbose, debug or trace.
   *
   * @param levelName
   *          the level name
   * @return "" when the level is set, else the message
   */
  public String setLevel(String levelName) {
    for (int i = 0; i < LEVELS.length; i++) {
      if (LEVELS[i].equals(levelName)) {
        level = i;
        return "";
      }
    }
    return "Unknown log level " + levelName;
  }

  /**
   * Returns the name of the current level.
   *
   * @return the level name
   */
  public String getLevel() {
    return LEVELS[level];
  }

  /**
   * Marks the run as quiet, without a console and with the standard streams closed.
   *
   * @param quiet
   *          true for a quiet run
   */
  public void setQuiet(boolean quiet) {
    this.quiet = quiet;
  }

  /**
   * Tells whether the run is quiet.
   *
   * @return true for a quiet run
   */
  public boolean isQuiet() {
    return quiet;
  }

  /**
   * Opens the log file, closing the one before.
   *
   * @param file
   *          the log file, or null for none
   * @param append
   *          true to append to the file
   * @return "" when the file is open, else the message
   */
  public synchronized String setFile(File file, boolean append) {
    if (fileOutput != null) {
      fileOutput.close();
      fileOutput = null;
    }
    if (file != null) {
      try {
        fileOutput = new PrintStream(new FileOutputStream(file, append), true);
      } catch (IOException e) {
        return "Unable to open log file " + file + ": " + e.getMessage();
      }
    }
    return "";
  }

  /**
   * Logs an information message.
   *
   * @param message
   *          the message
   */
  public void info(String message) {
    println(message);
  }

  /**
   * Logs a warning, shown with --warning or at the verbose level or finer.
   *
   * @param message
   *          the message
   */
  public void warning(String message) {
    if (warning || level >= VERBOSE) {
      println(message);
    }
  }

  /**
   * Logs a debugging message, shown at the debug or trace level.
   *
   * @param message
   *          the message
   */
  public void debug(String message) {
    if (level >= DEBUG) {
      println(message);
    }
  }

  /**
   * Prints an error and throws LogErrorException.
   *
   * @param message
   *          the message
   */
  public void error(String message) {
    println("Error: " + message);
    throw new LogErrorException(message);
  }

  /**
   * Prints a fatal failure and throws LogFatalException.
   *
   * @param message
   *          the message
   * @param e
   *          the failure
   */
  public void fatalEx(String message, Throwable e) {
    println("Fatal: " + message + " " + e);
    throw new LogFatalException(message, e);
  }

  /**
   * Prints the stack trace of an unexpected failure.
   *
   * @param t
   *          the failure
   */
  public synchronized void printStackTrace(Throwable t) {
    t.printStackTrace(consoleOutput);
    if (fileOutput != null) {
      t.printStackTrace(fileOutput);
    }
  }

  /**
   * Prints the console prompt, without a line end.
   */
  public synchronized void prompt() {
    consoleOutput.print(programName + "> ");
    consoleOutput.flush();
  }

  /**
   * Prints a line whatever the level.
   *
   * @param line
   *          the line
   */
  public void println(String line) {
    println(line, prefix);
  }

  /**
   * Prints lines whatever the level.
   *
   * @param lines
   *          the lines
   */
  public void println(String[] lines) {
    for (String line : lines) {
      println(line, prefix);
    }
  }

  /**
   * Prints a line with the given prefix in place of the log prefix.
   *
   * @param line
   *          the line
   * @param linePrefix
   *          the prefix, or null for none
   */
  public synchronized void println(String line, String linePrefix) {
    String text = (linePrefix != null) ? linePrefix + line : line;
    consoleOutput.println(text);
    if (fileOutput != null) {
      fileOutput.println(text);
    }
  }

  /**
   * Closes the log file and ends the process.
   *
   * @param status
   *          the exit status
   */
  public void systemExit(int status) {
    setFile(null, false);
    consoleOutput.flush();
    System.exit(status);
  }
}
