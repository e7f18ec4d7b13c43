package org.midaza;

/**
 * Thrown by LogImpl.fatalEx after the fatal message has been printed. It ends the launch.
 */
public class LogFatalException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * Creates the exception for a reported fatal failure.
   *
   * @param message
   *          the message that was printed
   * @param cause
   *          the failure that caused it
   */
  public LogFatalException(String message, Throwable cause) {
    super(message, cause);
  }
}
