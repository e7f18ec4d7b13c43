package org.midaza.core;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;

/**
 * Loads components and launcher extensions from the search path. Classes in a parent package are
 * loaded by the loader that loaded the runtime, so they share its API; classes in a local package
 * are looked for on the search path first.
 */
public class ComponentClassLoader extends URLClassLoader {

  private ClassLoader runtimeLoader = ComponentClassLoader.class.getClassLoader();
  private ArrayList<String> parentPackages = new ArrayList<String>();
  private ArrayList<String> localPackages = new ArrayList<String>();
  private String configDir;
  private LogImpl log;

  /**
   * Creates the loader.
   *
   * @param path
   *          the search path
   * @param parent
   *          the parent class loader
   * @param configDir
   *          the config folder
   * @param log
   *          the log for errors
   */
  public ComponentClassLoader(URL[] path, ClassLoader parent, String configDir, LogImpl log) {
    super(path, parent);
    this.configDir = configDir;
    this.log = log;
  }

  /**
   * Adds the config folder to the search path and makes org.midaza a parent package.
   */
  public void init() {
    try {
      addURL(new File(configDir).toURI().toURL());
    } catch (MalformedURLException e) {
      log.error("Incorrect config folder " + configDir + ": " + e.getMessage());
    }
    addParentPackage("org.midaza");
  }

  /**
   * Makes the runtime's loader load the classes of a package and its subpackages.
   *
   * @param packageName
   *          the package name
   */
  public void addParentPackage(String packageName) {
    parentPackages.add(packageName);
  }

  /**
   * Makes the classes of a package and its subpackages load from the search path first.
   *
   * @param packageName
   *          the package name
   */
  public void addLocalPackage(String packageName) {
    localPackages.add(packageName);
  }

  /**
   * Closes the JAR files of the search path.
   */
  public void closeJarFiles() {
    try {
      close();
    } catch (IOException e) {
      log.warning("Error closing JAR files: " + e.getMessage());
    }
  }

  @Override
  protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
    synchronized (getClassLoadingLock(name)) {
      Class<?> c = findLoadedClass(name);
      if (c == null && inPackage(name, localPackages)) {
        try {
          c = findClass(name);
        } catch (ClassNotFoundException e) {
          // not on the search path: the other rules apply
        }
      }
      if (c == null && inPackage(name, parentPackages)) {
        c = runtimeLoader.loadClass(name);
      }
      if (c == null) {
        return super.loadClass(name, resolve);
      }
      if (resolve) {
        resolveClass(c);
      }
      return c;
    }
  }

  private static boolean inPackage(String className, ArrayList<String> packages) {
    for (String packageName : packages) {
      if (className.startsWith(packageName + ".")) {
        return true;
      }
    }
    return false;
  }
}
