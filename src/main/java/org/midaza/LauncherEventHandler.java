package org.midaza;

import java.util.ArrayList;

import org.midaza.core.LogImpl;

/**
 * Sees each option and the help text before the launcher uses them.
 */
public interface LauncherEventHandler {

  /**
   * Called once after the handler is created.
   *
   * @param log
   *          the launcher's log
   */
  void init(LogImpl log);

  /**
   * Returns the help text to show in place of the given text.
   *
   * @param text
   *          the help lines
   * @return the help lines to show
   */
  String[] filterHelpText(String[] text);

  /**
   * Called before the option at index is processed. The list may be changed.
   *
   * @param options
   *          the option list
   * @param index
   *          the index of the option
   */
  void filterOption(ArrayList<String> options, int index);

  /**
   * Called once after the last option. Options added to the list are processed.
   *
   * @param options
   *          the option list
   */
  void endOptions(ArrayList<String> options);
}
