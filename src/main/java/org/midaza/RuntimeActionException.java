package org.midaza;

/**
 * Reports that a runtime action could not be carried out.
 */
public class RuntimeActionException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * Creates the exception.
   *
   * @param message
   *          a description of the failure
   */
  public RuntimeActionException(String message) {
    super(message);
  }
}
