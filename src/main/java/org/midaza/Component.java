package org.midaza;

/**
 * A component started by the runtime. A component class has a public no-argument constructor.
 */
public interface Component {

  /**
   * Called once the component's properties are set.
   *
   * @param context
   *          the context that created the component
   */
  void init(Context context);
}
