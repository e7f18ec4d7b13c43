package org.midaza.core;

/**
 * Creates instances of classes named at run time.
 */
public class Factory {

  private Factory() {
  }

  /**
   * Loads a class and returns a new instance of it.
   *
   * @param loader
   *          the class loader to load the class with
   * @param className
   *          the name of the class
   * @param args
   *          the constructor arguments
   * @param argTypes
   *          the constructor parameter types
   * @param type
   *          the type the class must have
   * @param log
   *          the log for errors
   * @return the new instance
   */
  public static Object newInstance(ClassLoader loader, String className, Object[] args, Class<?>[] argTypes, Class<?> type,
                                   LogImpl log) {
    Class<?> instanceClass = null;
    try {
      instanceClass = Class.forName(className, true, loader);
    } catch (ClassNotFoundException | NoClassDefFoundError e) {
      log.error("Class not found: " + className);
    }
    if (!type.isAssignableFrom(instanceClass)) {
      log.error("Class " + className + " is not a " + type.getName());
    }
    try {
      return instanceClass.getConstructor(argTypes).newInstance(args);
    } catch (ReflectiveOperationException e) {
      log.error("Unable to create " + className + ": " + e);
    }
    return null;
  }
}
