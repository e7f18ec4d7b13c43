package org.midaza;

import java.util.ArrayList;

import org.midaza.core.LogImpl;

/**
 * Adds options and help text to the launcher.
 */
public interface LauncherExtension {

  /**
   * Called once after the extension is created.
   *
   * @param log
   *          the launcher's log
   */
  void init(LogImpl log);

  /**
   * Returns the extension's lines for the help text.
   *
   * @return the help lines
   */
  String[] getHelpText();

  /**
   * Processes the option at index, if it belongs to this extension.
   *
   * @param options
   *          the option list
   * @param index
   *          the index of the option
   * @return the index of the next option to process, or -1 when the option is not handled
   */
  int processOption(ArrayList<String> options, int index);
}
