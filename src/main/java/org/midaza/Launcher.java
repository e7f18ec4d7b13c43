/*
 * Registers the zipjar URL protocol, gathers the files beside the runtime jar and in the optional
 * .libExtDir folder, splits the jar and zip files into versioned modules and ones without a
 * version, then hands them with the system properties to LauncherImpl.launch. The process exit
 * status is 0 when launch returns true, else 1.
 */
package org.midaza;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;
import java.util.TreeMap;

import org.midaza.core.LauncherImpl;
import org.midaza.core.ZipJarHandler;

/**
 * Starts midaZa: finds the module files and hands them to the launcher.
 */
public class Launcher {

  private Launcher() {
  }

  /**
   * Runs midaZa with the command-line arguments and exits 0 on a normal shutdown, else 1.
   *
   * @param args
   *          the command-line arguments
   * @throws Exception
   *           when the runtime jar can't be located
   */
  public static void main(String[] args) throws Exception {
    // A JVM accepts this factory only once. Returning null for other protocols leaves them to the
    // default handlers.
    URL.setURLStreamHandlerFactory(protocol -> "zipjar".equals(protocol) ? new ZipJarHandler() : null);

    File runtimeJar = new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    TreeMap<String, File> moduleMap = new TreeMap<String, File>();
    addModules(moduleMap, runtimeJar.getParentFile());
    String libExtDir = System.getProperty(".libExtDir");
    if (libExtDir != null) {
      // Keys are file names, so a file here replaces a same-named file beside the runtime jar.
      addModules(moduleMap, new File(libExtDir));
    }

    TreeMap<String, File> moduleByName = new TreeMap<String, File>();
    ArrayList<File> moduleErrors = new ArrayList<File>();
    // The map iterates in name order, so when two files give the same module key, the later name
    // wins.
    for (File file : moduleMap.values()) {
      String name = file.getName().toLowerCase();
      if (name.endsWith(".jar") || name.endsWith(".zip")) {
        if (LauncherImpl.getModuleVersion(name) != null) {
          moduleByName.put(LauncherImpl.getModuleKey(name), file);
        } else {
          moduleErrors.add(file);
        }
      }
    }

    Properties defaultProps = new Properties();
    // Copying keeps the .runtimeVersion setting out of the system properties.
    defaultProps.putAll(System.getProperties());
    String runtimeVersion = LauncherImpl.getModuleVersion(runtimeJar.getName());
    if (runtimeVersion != null) {
      defaultProps.setProperty(".runtimeVersion", runtimeVersion);
    }

    boolean ok = LauncherImpl.launch(args, defaultProps, new BufferedReader(new InputStreamReader(System.in)), System.out, moduleMap,
                                     moduleByName, moduleErrors, System.getProperty(".relaunch"));
    System.exit(ok ? 0 : 1);
  }

  private static void addModules(TreeMap<String, File> moduleMap, File dir) {
    // listFiles gives null when dir is not a readable folder, so it adds nothing.
    File[] dirFiles = dir.listFiles();
    if (dirFiles != null) {
      for (File file : dirFiles) {
        if (file.isFile()) {
          moduleMap.put(file.getName(), file);
        }
      }
    }
  }
}
