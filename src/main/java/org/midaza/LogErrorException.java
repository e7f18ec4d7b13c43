package org.midaza;

/**
 * Thrown by LogImpl.error after the error message has been printed. It ends the launch.
 */
public class LogErrorException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * Creates the exception for a reported error.
   *
   * @param message
   *          the error message that was printed
   */
  public LogErrorException(String message) {
    super(message);
  }
}
