package org.midaza;

import java.util.ArrayList;

/**
 * A context creates components and holds properties for them.
 */
public interface Context {

  /**
   * Creates a component. The "type" parameter names its class; the other parameters become the
   * component's properties before its init method is called.
   *
   * @param params
   *          a list of key=value Strings
   * @param type
   *          the type the component must have
   * @return the new component
   */
  <T> T createComponent(ArrayList<String> params, Class<T> type);

  /**
   * Adds a component to this context.
   *
   * @param c
   *          the component
   */
  void addComponent(Component c);

  /**
   * Returns a property: the component's own value, else this context's, else its parents'.
   *
   * @param key
   *          the property name
   * @param c
   *          the component asking, or null for the context's own properties
   * @return the value, or null when none is set
   */
  String getProperty(String key, Component c);

  /**
   * Sets a property of the component, or of the context when c is null.
   *
   * @param key
   *          the property name
   * @param value
   *          the property value
   * @param c
   *          the component, or null for the context
   * @return "" when the value is accepted, else the message
   */
  String setProperty(String key, String value, Component c);
}
