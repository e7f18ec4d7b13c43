/*
 * Launches one midaZa instance and blocks until its runtime stops. It scans the module files to
 * build a class path, checks each module's declared requirements and conflicts, and merges
 * property values from module metadata, a config file, an optional properties file and `--set`
 * options into `props`. Options from the config file, the properties file and the command line are
 * parsed in stages. Then launcher extensions are loaded through the component class loader, the
 * root context and runtime are built, and the requested contexts and components are created. The
 * private helpers share state through instance fields and the static `log`. The module scan must
 * run before any property lookup, because `checkModuleProperties` fills `moduleProps` and
 * `defaultProps` as a side effect.
 */
package org.midaza.core;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.LauncherEventHandler;
import org.midaza.LauncherExtension;
import org.midaza.LogErrorException;
import org.midaza.LogFatalException;
import org.midaza.RuntimeActionException;
import org.midaza.RuntimeEvents;
import org.midaza.signal.Signals;

public class LauncherImpl {

  /**
   * Resource name looked up on every class path entry of the component loader; each file found may
   * list more extension class names under `.launcherExt`.
   */
  private static final String LAUNCHEREXT_CONFIG = "launcherext.config";
  /**
   * Suffixes appended straight onto error messages to say where an option came from, which is why
   * each starts with a space.
   */
  private static final String COMMAND_LINE = " on command line";
  private static final String CONFIG_FILE = " in config file";
  private static final String PROPS_FILE = " in properties file";
  /**
   * Used only for `launcherext.config` resources; the package, config and properties files are
   * read with the platform default charset.
   */
  private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

  /**
   * Static so that static helpers such as `compareVersion` can report errors; `launch` sets it
   * before `run` and clears it after shutdown.
   */
  private static LogImpl log;

  /**
   * Extension class names in discovery order, without duplicates: names from module metadata come
   * first, then names from each `launcherext.config` resource.
   */
  private ArrayList<String> extClasses = new ArrayList<String>();
  /**
   * The launcher's own loader; on Android it serves directly as `ccl`, and elsewhere its parent
   * becomes the parent of the component loader.
   */
  private ClassLoader cl = LauncherImpl.class.getClassLoader();
  private ClassLoader ccl;

  /**
   * Properties handed to the root context and runtime; later sources overwrite earlier ones, in
   * the order launcher values, config file, properties file, then `--set` options.
   */
  private Properties props = new Properties();
  private RootContextImpl rootContext;
  private RuntimeImpl runtime;

  private ArrayList<LauncherExtension> extList = new ArrayList<LauncherExtension>();
  private LauncherEventHandler launcherEvent;

  private String aboutInfo;
  /**
   * Set by every option parser that consumes an option; if it is still false after all options are
   * handled, `run` shows help, which exits.
   */
  private boolean optionFound;
  /**
   * Module files whose parent directory equals this one are left out of the fallback class path
   * used on relaunch or module error.
   */
  private File libExtDirFile;
  /**
   * Set by `openConfigFile` even when opening fails, and replaced by `createConfigFile` when a new
   * file has to be created.
   */
  private File configFile;
  private String configFileDir;
  private boolean noPrompt;
  private boolean noConsole;
  private boolean noHup;
  /**
   * File names of the main and runtime modules; `checkModuleProperties` compares each scanned file
   * name with these to decide where that module's dot-prefixed keys are copied.
   */
  private String mainModuleName;
  private String runtimeModuleName;
  /**
   * Filled from the main module's `module.properties` and consulted first for launcher settings.
   */
  private Properties moduleProps = new Properties();
  /**
   * Filled from the runtime module's `module.properties` and used as the second lookup level; this
   * is not the caller's `defaultProps` argument, which `run` receives as `properties`.
   */
  private Properties defaultProps = new Properties();

  /**
   * Runs a midaZa instance and returns when it shuts down.
   *
   * @param consoleArgs
   *          an array of Strings containing the command-line arguments
   * @param defaultProps
   *          an existing Properties object containing default values for certain midaZa properties
   * @param consoleInput
   *          a Reader for console input
   * @param consoleOutput
   *          a PrintStream for console output
   * @param moduleMap
   *          a Map containing the module files
   * @param moduleByName
   *          a Map containing (key, File) pairs for each module file
   * @param moduleErrors
   *          a list of additional module files
   * @param relaunch
   *          the relaunch value, or null
   * @return boolean indicating normal shutdown
   */
  public static boolean launch(String[] consoleArgs, Properties defaultProps, BufferedReader consoleInput, PrintStream consoleOutput,
                               Map<String, File> moduleMap, Map<String, File> moduleByName, ArrayList<File> moduleErrors, String relaunch) {
    // Copies the map values into a list in the map's iteration order, which becomes the order of
    // `files` in the other overload.
    ArrayList<File> files = new ArrayList<File>(moduleMap.values());
    return launch(consoleArgs, defaultProps, consoleInput, consoleOutput, files, moduleByName, moduleErrors, relaunch);
  }

  /**
   * Runs a midaZa instance and returns when it shuts down.
   *
   * @param consoleArgs
   *          an array of Strings containing the command-line arguments
   * @param defaultProps
   *          an existing Properties object containing default values for certain midaZa properties
   * @param consoleInput
   *          a Reader for console input
   * @param consoleOutput
   *          a PrintStream for console output
   * @param files
   *          a list of the module Files
   * @param moduleByName
   *          a Map containing (key, File) pairs for each module file
   * @param moduleErrors
   *          a list of additional module files
   * @param relaunch
   *          the relaunch value, or null
   * @return boolean indicating normal shutdown
   */
  public static boolean launch(String[] consoleArgs, Properties defaultProps, BufferedReader consoleInput, PrintStream consoleOutput,
                               ArrayList<File> files, Map<String, File> moduleByName, ArrayList<File> moduleErrors, String relaunch) {
    // A fresh log is installed both as the shared `LogImpl.log` and in this class's static field
    // before any launcher code runs.
    LogImpl.log = new LogImpl();
    log = LogImpl.log;

    LauncherImpl launcher = new LauncherImpl();
    boolean result = false;
    // Error and fatal log exceptions lead to exit status 1, and any other throwable leads to a
    // stack trace and status -1; in both cases `result` stays false.
    try {
      result = launcher.run(consoleArgs, defaultProps, consoleInput, consoleOutput, files, moduleByName, moduleErrors, relaunch);
    } catch (LogErrorException | LogFatalException e) {
      log.systemExit(1);
    } catch (Throwable t) {
      log.printStackTrace(t);
      log.systemExit(-1);
    }
    // Runs after both normal and failed runs, so the jars held by the component loader are
    // released before the static log is cleared.
    launcher.closeJarFiles();
    launcher = null;
    log = null;
    return result;
  }

  /**
   * On Android no `ComponentClassLoader` is built, so `--path` entries, module class path entries
   * and the package lists have no effect there.
   */
  private static boolean isAndroid() {
    String runtimeName = System.getProperty("java.runtime.name");
    return runtimeName != null && runtimeName.startsWith("Android Runtime");
  }

  private LauncherImpl() {
  }

  /*
   * Runs the midaZa application.
   */
  private boolean run(String[] consoleArgs, Properties properties, BufferedReader consoleInput, PrintStream consoleOutput,
                      ArrayList<File> files, Map<String, File> moduleByName, ArrayList<File> moduleErrors, String relaunch) {
    // Console output is set first so that messages logged during startup reach the caller's
    // stream.
    log.setConsoleOutput(consoleOutput);

    ArrayList<String> consoleArgList = new ArrayList<String>(Arrays.asList(consoleArgs));
    // The first pass strips logging and console flags from the command line in place, so that
    // verbosity takes effect before the module scan and later parsers never see those flags.
    parseConsoleOptions(consoleArgList);
    // `.libExtDir` comes only from the caller's properties; the `File` form is what module parent
    // directories are compared against.
    String libExtDir = properties.getProperty(".libExtDir");
    if (libExtDir != null) {
      props.setProperty(".libExtDir", libExtDir);
      libExtDirFile = new File(libExtDir);
    }
    String relaunchValue = properties.getProperty(".relaunch");
    if (relaunchValue != null) {
      props.setProperty(".relaunch", relaunchValue);
    }
    // Used as a key into `moduleByName`; without a `.mainPackage` setting, the package step below
    // is skipped.
    String mainModule = properties.getProperty(".mainModule");
    if (mainModule == null) {
      mainModule = "midaza-*.jar";
    }
    // The package file is the first entry of `files` whose key matches `.mainPackage` and that is
    // not itself a registered module; its `.version` has the highest priority.
    String mainPackage = properties.getProperty(".mainPackage");
    Properties packageProps = new Properties();
    if (mainPackage != null) {
      File packageFile = null;
      for (int i = 0; i < files.size(); i++) {
        File file = files.get(i);
        // The name is lowercased before the key is built, so for example "App-1.0.pkg" gives
        // "app-*", and only a lower-case `.mainPackage` value can match.
        if (mainPackage.equals(getPackageKey(file.getName().toLowerCase())) && !moduleByName.containsValue(file)) {
          packageFile = file;
          break;
        }
      }
      if (packageFile != null) {
        InputStream packageStream = null;
        try {
          packageStream = new FileInputStream(packageFile);
        } catch (IOException e) {
          log.error("Error opening package file " + packageFile.getPath());
        }
        // Read with the platform default charset; the values only feed the version lookup further
        // down.
        BufferedReader packageReader = new BufferedReader(new InputStreamReader(packageStream));
        try {
          packageProps.load(packageReader);
        } catch (IOException e) {
          log.error("Error reading package file " + packageFile.getPath());
        } finally {
          try {
            packageReader.close();
          } catch (IOException e) {
            // no error property
          }
        }
      }
    }

    // `mainFiles` holds the registered modules followed by `moduleErrors`. Indices below
    // `jarCount` mark registered modules, which alone reach `pathList` and have their
    // `module.properties` checked.
    ArrayList<String> pathList = new ArrayList<String>(); // module map files only
    ArrayList<String> parentPathList = new ArrayList<String>(); // files outside libExtDir only
    ArrayList<File> mainFiles = new ArrayList<File>();
    mainFiles.addAll(moduleByName.values());
    int jarCount = mainFiles.size(); // may be zero
    mainFiles.addAll(moduleErrors);

    // `mainModuleName` stays null when no module is registered under the main key, and then no
    // file's keys are copied into `moduleProps`.
    if (mainModule != null) {
      File mainModuleFile = moduleByName.get(mainModule);
      if (mainModuleFile != null) {
        mainModuleName = mainModuleFile.getName();
      }
    }

    // The runtime module is always looked up under "midaza-*", whatever `.mainModule` says.
    File runtimeModuleFile = moduleByName.get("midaza-*");
    if (runtimeModuleFile != null) {
      runtimeModuleName = runtimeModuleFile.getName();
    } else {
      log.error("Runtime module not found");
    }

    // Holds the first error reported by `checkModuleProperties`, and later ones are dropped. A
    // non-null value switches the class path to `parentPathList` and is passed on to
    // `RuntimeImpl`.
    String moduleError = null;
    for (int f = 0; f < mainFiles.size(); f++) {
      File file = mainFiles.get(f);
      String fileName = file.getName();
      int fileNameLen = fileName.length();
      // The extension is compared case-insensitively, and the name must be longer than four
      // characters, so a file named just ".jar" is rejected, and so are directories.
      boolean isJar = file.isFile() && fileNameLen > 4 && ".jar".equals(fileName.substring(fileNameLen - 4).toLowerCase());
      boolean isZip = file.isFile() && fileNameLen > 4 && ".zip".equals(fileName.substring(fileNameLen - 4).toLowerCase());
      if (!isJar && !isZip) {
        log.error("Invalid module file " + file);
      } else {
        String filePath = file.getAbsolutePath();
        // Only registered modules join the normal class path; `moduleErrors` entries can appear
        // only in the fallback list.
        if (f < jarCount) {
          pathList.add(filePath);
        }
        // When `libExtDirFile` is null, `equals` returns false, so every file goes into the
        // fallback list.
        if (!file.getParentFile().equals(libExtDirFile)) {
          parentPathList.add(filePath);
        }

        ZipFile openZip = null;
        try {
          openZip = new ZipFile(file);
        } catch (IOException e) {
          log.error("Error opening module zip file " + file + ": " + e);
        }
        // A zip contributes both itself and each nested `.jar` entry. For example, entry
        // "lib/a.jar" in `/m/x-1.0.zip` yields "jar:zipjar:file:/m/x-1.0.zip?/lib/a.jar!/".
        if (isZip) {
          Enumeration<? extends ZipEntry> zipEntries = openZip.entries();
          while (zipEntries.hasMoreElements()) {
            ZipEntry entry = zipEntries.nextElement();
            String entryName = entry.getName();
            int entryLen = entryName.length();
            if (entryLen > 4 && ".jar".equals(entryName.substring(entryLen - 4).toLowerCase())) {
              filePath = "jar:zipjar:" + file.toURI() + "?/" + entryName + "!/";
              if (f < jarCount) {
                pathList.add(filePath);
              }
              if (!file.getParentFile().equals(libExtDirFile)) {
                parentPathList.add(filePath);
              }
            }
            // Only an entry named exactly "module.properties" at the zip root is checked, and only
            // for registered modules.
            if (f < jarCount && "module.properties".equals(entryName)) {
              String error = checkModuleProperties(openZip, entry, fileName, moduleByName);
              if (moduleError == null) {
                moduleError = error;
              }
            }
          }
        } else {
          // A jar is checked only through its root `module.properties`, and a jar without one
          // passes unchecked.
          if (f < jarCount) {
            ZipEntry propsEntry = openZip.getEntry("module.properties");
            if (propsEntry != null) {
              String error = checkModuleProperties(openZip, propsEntry, fileName, moduleByName);
              if (moduleError == null) {
                moduleError = error;
              }
            }
          }
        }

        // The zip is opened here only to scan entries, so it is closed before the next file.
        try {
          openZip.close();
        } catch (IOException e) {
          log.error("Error closing module zip file " + file + ": " + e);
        }
      }
    }

    // Each launcher setting is looked up in the main module's metadata first, then in the runtime
    // module's metadata.
    String programName = moduleProps.getProperty(".programName");
    if (programName == null) {
      programName = defaultProps.getProperty(".programName");
    }
    if (programName == null) {
      log.error("No value found for .programName property");
    }
    log.setProgramName(programName);

    // The runtime version comes only from the caller's properties, and an empty string counts as
    // missing.
    String runtimeVersion = properties.getProperty(".runtimeVersion");
    if (runtimeVersion == null || "".equals(runtimeVersion)) {
      log.error("No value found for .runtimeVersion property");
    }

    // The version comes from the package file first, then the main module, then the runtime
    // module. Only the program named "midaZa" falls back to the runtime version.
    String version = packageProps.getProperty(".version");
    if (version == null) {
      version = moduleProps.getProperty(".version");
    }
    if (version == null) {
      version = defaultProps.getProperty(".version");
    }
    if (version == null) {
      if ("midaZa".equals(programName)) {
        version = runtimeVersion;
      } else {
        log.error("No value found for .version property");
      }
    }

    String copyright = moduleProps.getProperty(".copyright");
    if (copyright == null) {
      copyright = defaultProps.getProperty(".copyright");
    }
    if (copyright == null) {
      log.error("No value found for .copyright property");
    }

    String configFileName = moduleProps.getProperty(".configFile");
    if (configFileName == null) {
      configFileName = defaultProps.getProperty(".configFile");
    }
    if (configFileName == null) {
      log.error("No value found for .configFile property");
    }

    String defaultPropsFileName = moduleProps.getProperty(".defaultProps");
    if (defaultPropsFileName == null) {
      defaultPropsFileName = defaultProps.getProperty(".defaultProps");
    }
    if (defaultPropsFileName == null) {
      log.error("No value found for .defaultProps property");
    }

    String defaultLogFileName = moduleProps.getProperty(".defaultLogFile");
    if (defaultLogFileName == null) {
      defaultLogFileName = defaultProps.getProperty(".defaultLogFile");
    }
    if (defaultLogFileName == null) {
      log.error("No value found for .defaultLogFile property");
    }

    // Unlike the settings above, the config directory also falls back to the caller's properties
    // and finally to the current working directory.
    String configDir = moduleProps.getProperty(".configDir");
    if (configDir == null) {
      configDir = defaultProps.getProperty(".configDir");
    }
    if (configDir == null) {
      configDir = properties.getProperty(".configDir");
    }
    if (configDir == null) {
      configDir = ".";
    }

    // The event handler and extension lists are optional, so no error is logged when they are
    // absent.
    String launcherEventHandlerClass = moduleProps.getProperty(".launcherEventHandler");
    if (launcherEventHandlerClass == null) {
      launcherEventHandlerClass = defaultProps.getProperty(".launcherEventHandler");
    }

    String launcherExtClasses = moduleProps.getProperty(".launcherExt");
    if (launcherExtClasses == null) {
      launcherExtClasses = defaultProps.getProperty(".launcherExt");
    }

    props.setProperty(".programName", programName);
    props.setProperty(".version", version);
    props.setProperty(".copyright", copyright);
    aboutInfo = programName + " " + version + ", " + copyright;
    props.setProperty(".aboutInfo", aboutInfo);

    props.setProperty(".defaultLogFile", defaultLogFileName);
    props.setProperty(".runtimeVersion", runtimeVersion);

    // Extension names from module metadata are registered before any from `launcherext.config`, so
    // they are created and initialized first.
    addLauncherExtensionNames(launcherExtClasses);

    // When the config file exists, its entries are loaded over the values set above, so it can
    // replace keys such as `.version`.
    InputStream configFileStream = openConfigFile(configDir, configFileName);
    if (configFileStream != null) {
      BufferedReader configReader = new BufferedReader(new InputStreamReader(configFileStream));
      try {
        props.load(configReader);
      } catch (IOException e) {
        log.error("Unable to read configuration file " + configFile.getAbsolutePath());
      } finally {
        try {
          configReader.close();
        } catch (IOException e) {
          // no error action
        }
      }
    } else {
      // A missing config file is created empty, together with any missing directories.
      configFile = createConfigFile(configDir, configFileName);
      if (configFile == null) {
        log.error("Unable to create configuration file");
      }
    }
    // Set after the config file is loaded, so the file cannot override its own location.
    props.setProperty(".configFile", configFile.getAbsolutePath());
    props.setProperty(".configDir", configFileDir); // relative or absolute

    ArrayList<String> configOptionList = new ArrayList<String>();
    // The config file's `.options` value is moved to `.configOptions`, so that an `.options` read
    // later comes only from the properties file.
    String configOptions = props.getProperty(".options");
    if (configOptions != null) {
      props.setProperty(".configOptions", configOptions);
      props.remove(".options");

      configOptionList.addAll(tokenize(configOptions));
    }

    // Logging and console flags in the config file are applied now, and `--path` is accepted from
    // both the command line and the config file.
    parseConsoleOptions(configOptionList);

    ArrayList<String> pathAdditions = parsePathOption(consoleArgList, COMMAND_LINE, true);

    pathAdditions.addAll(parsePathOption(configOptionList, CONFIG_FILE, true));

    if (isAndroid()) {
      ccl = cl;
    } else {
      // Each directory entry is followed by the jars it directly contains, and `++i` skips past
      // the inserted entries. For example, ["lib"] holding a.jar and b.jar becomes ["lib",
      // ".../lib/a.jar", ".../lib/b.jar"], with the jars in `listFiles` order.
      for (int i = 0; i < pathAdditions.size(); i++) {
        File pathFile = new File(pathAdditions.get(i));
        if (pathFile.isDirectory()) { // insert the JAR files found in the directory after it
          File[] paths = pathFile.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
              String pathName = pathname.getName();
              int nameLen = pathName.length();
              return pathname.isFile() && nameLen > 4 && ".jar".equals(pathName.substring(nameLen - 4).toLowerCase());
            }
          });
          for (File f : paths) {
            pathAdditions.add(++i, f.getAbsolutePath());
          }
        }
      }

      // on relaunch or module check failure, only module files outside libExtDir are added
      if (relaunch == null && moduleError == null) {
        // `--path` locations come before the module entries in the URL array.
        pathAdditions.addAll(pathList);
      } else {
        pathAdditions.addAll(parentPathList);
      }

      URL[] pathArray = new URL[pathAdditions.size()];
      String pathEntry = null;
      try {
        for (int i = 0; i < pathAdditions.size(); i++) {
          pathEntry = pathAdditions.get(i);
          // Strings with these prefixes, including the nested zip entries built above, are parsed
          // as URLs; anything else is treated as a file path and converted through its URI.
          if (pathEntry.startsWith("file:") || pathEntry.startsWith("jar:") || pathEntry.startsWith("http:")) {
            pathArray[i] = new URL(pathEntry);
          } else {
            pathArray[i] = new File(pathEntry).toURI().toURL();
          }
          log.debug("added path location: " + pathEntry);
        }
      } catch (MalformedURLException e) {
        log.fatalEx("Incorrect format for path location " + pathEntry, e);
      }

      // The launcher loader's parent is passed as the parent, not the launcher loader itself, and
      // `init` is called before the loader is used for any lookup.
      ccl = new ComponentClassLoader(pathArray, cl.getParent(), configFileDir, log);
      ((ComponentClassLoader) ccl).init();

    }

    // Every `launcherext.config` visible through `ccl` is read as UTF-8; a file that cannot be
    // opened or read adds nothing.
    ArrayList<URL> list = new ArrayList<URL>();
    try {
      list.addAll(Collections.list(ccl.getResources(LAUNCHEREXT_CONFIG)));
    } catch (IOException e1) {
      // no error indication
    }

    for (URL url : list) {
      Properties launcherExtProps = new Properties();
      try {
        InputStream launcherExtStream = url.openStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(launcherExtStream, UTF8_CHARSET));
        try {
          launcherExtProps.load(reader);
        } catch (IOException e) {
          // no error indication
        } finally {
          reader.close();
        }
      } catch (IOException e) {
        // no error indication
      }

      addLauncherExtensions(launcherExtProps);

    }

    // Each extension is created through `ccl` with a no-argument constructor and initialized at
    // once. If its class is the configured handler, the same instance also receives launcher
    // events.
    for (String extClassName : extClasses) {
      LauncherExtension extension =
          (LauncherExtension) Factory.newInstance(ccl, extClassName, new Object[0], new Class<?>[0], LauncherExtension.class, log);
      extension.init(log);
      extList.add(extension);
      if (extClassName.equals(launcherEventHandlerClass)) {
        if (extension instanceof LauncherEventHandler) {
          launcherEvent = (LauncherEventHandler) extension;
        } else {
          log.error("Type " + extClassName + " can't be used as LauncherEventHandler");
        }
      }
    }

    // A handler class that is not also listed as an extension gets its own instance here.
    if (launcherEventHandlerClass != null && launcherEvent == null) {
      launcherEvent =
          (LauncherEventHandler) Factory.newInstance(ccl, launcherEventHandlerClass, new Object[0], new Class<?>[0],
                                                     LauncherEventHandler.class, log);
      launcherEvent.init(log);
    }

    // Help is handled only after extensions are loaded, so their help text is included. `--help`
    // in the config file is first reported as an error and then shows help.
    parseHelpOption(consoleArgList, COMMAND_LINE, true);
    parseHelpOption(configOptionList, CONFIG_FILE, false);

    // Parsing the config file's list removes `--props` from it, but the returned value is ignored,
    // so only the command line chooses the properties file.
    parsePropsOption(configOptionList, CONFIG_FILE, true);
    String propsOption = parsePropsOption(consoleArgList, COMMAND_LINE, true);

    String propsFileName = null;
    // The value "-" turns off the properties file. A name without a dot gets ".properties"
    // appended: "dev" becomes "dev.properties", while "dev.cfg" stays as it is.
    if (!"-".equals(propsOption)) {
      propsFileName = (propsOption != null) ? propsOption : defaultPropsFileName;
      if (!propsFileName.contains(".")) {
        propsFileName += ".properties";
      }
    }

    String propsFilePath = null;
    FileInputStream propsFileStream = null;
    if (propsFileName != null) {
      // The file is found as a resource of `ccl` and must map to a `file:` URI. A resource inside
      // a jar fails the `File` conversion and is treated as not found.
      URL propsFileUrl = ccl.getResource(propsFileName);
      File propsFile = null;
      if (propsFileUrl != null) {
        try {
          propsFile = new File(propsFileUrl.toURI());
          propsFileStream = new FileInputStream(propsFile);
          propsFilePath = propsFile.getAbsolutePath();
        } catch (Exception e) {
          // fall through
        }
      }

      if (propsFileStream != null) {
        BufferedReader propsReader = new BufferedReader(new InputStreamReader(propsFileStream));
        try {
          props.load(propsReader);
          props.setProperty(".propsFile", propsFilePath);
        } catch (IOException e) {
          log.error("Error loading properties from file " + propsFileName);
        } finally {
          try {
            propsReader.close();
          } catch (IOException e) {
            // no error action
          }
        }
      } else if (propsOption != null) {
        // A missing file is an error only when `--props` named it explicitly; a missing default
        // file is skipped silently.
        log.error("Properties file not found: " + propsFileName);
      }
    }
    log.debug("Config file is " + props.getProperty(".configFile"));
    log.debug("Properties file is " + props.getProperty(".propsFile"));

    // Space-separated package lists from the merged properties are handed to the component loader;
    // on Android `ccl` is not that type, so this step is skipped.
    if (!isAndroid()) {
      String packagesValue = props.getProperty(".parentPackages");
      if (packagesValue != null) {
        for (String packageName : tokenize(packagesValue)) {
          ((ComponentClassLoader) ccl).addParentPackage(packageName);
        }
      }

      packagesValue = props.getProperty(".localPackages");
      if (packagesValue != null) {
        for (String packageName : tokenize(packagesValue)) {
          ((ComponentClassLoader) ccl).addLocalPackage(packageName);
        }
      }
    }

    ArrayList<String> propsFileOptions = new ArrayList<String>();
    // This `.options` value can come only from the properties file, because the config file's
    // value was removed earlier. `--path`, `--help` and `--props` found in it are reported as
    // errors.
    String propsFileOptionString = props.getProperty(".options");
    if (propsFileOptionString != null) {
      log.debug("found .options in properties file");
      propsFileOptions.addAll(tokenize(propsFileOptionString));

      parseConsoleOptions(propsFileOptions);
      parsePathOption(propsFileOptions, PROPS_FILE, false);
      parseHelpOption(propsFileOptions, PROPS_FILE, false);
      parsePropsOption(propsFileOptions, PROPS_FILE, false);
    }

    // SIGHUP is ignored from here until `runtime.run` returns, and then reset.
    if (noHup) {
      Signals.ignoreHup(log);
    }

    // The merged order is config file, then properties file, then command line, so for options
    // where the last value wins, such as `--logLevel`, the command line takes precedence.
    ArrayList<String> optionList = new ArrayList<String>();
    addOptions(optionList, configOptionList, "config file");
    addOptions(optionList, propsFileOptions, "properties file");
    addOptions(optionList, consoleArgList, "command line");

    String logLevel = null;
    String logFile = null;
    String logPrefix = null;

    ArrayList<ArrayList<String>> cmdList = new ArrayList<ArrayList<String>>();

    boolean endProcessed = false;
    // When `i` reaches the end, `endOptions` runs once and may append more options. The loop then
    // goes on only if the list grew. `filterOption` may shorten the list, hence the second size
    // check.
    for (int i = 0; i < optionList.size() || !endProcessed; i++) {
      if (i == optionList.size() && !endProcessed) {
        endProcessed = true;
        if (launcherEvent != null) {
          launcherEvent.endOptions(optionList);
        }
      }
      if (i == optionList.size()) {
        break;
      }
      optionFound = true;
      if (launcherEvent != null) {
        launcherEvent.filterOption(optionList, i);
      }
      if (i == optionList.size()) {
        break;
      }

      boolean optionMatch = true;
      // The `--start` marker is kept as the first word, so the creation loop can tell components
      // from contexts. The following words, up to the next "--" word, are the component's
      // key=value settings.
      if ("--start".equals(optionList.get(i))) {
        ArrayList<String> componentCmd = new ArrayList<String>();
        componentCmd.add(optionList.get(i));
        while (i < optionList.size() - 1 && !optionList.get(i + 1).startsWith("--")) {
          componentCmd.add(optionList.get(++i));
        }
        if (componentCmd.size() == 1) {
          log.error("No properties specified for --start");
        }
        cmdList.add(componentCmd);
      } else if ("--set".equals(optionList.get(i))) {
        int setIndex = i;
        while (i < optionList.size() - 1 && !optionList.get(i + 1).startsWith("--")) {
          setProperty(optionList.get(++i));
        }
        if (i == setIndex) {
          log.error("No properties specified for --set");
        }
      } else if ("--context".equals(optionList.get(i))) {
        ArrayList<String> contextCmd = new ArrayList<String>();
        contextCmd.add(optionList.get(i));
        while (i < optionList.size() - 1 && !optionList.get(i + 1).startsWith("--")) {
          String option = optionList.get(i + 1);
          if (option.startsWith("type=")) {
            log.error("Can't set \"type\" property using --context");
          }
          contextCmd.add(optionList.get(++i));
        }
        cmdList.add(contextCmd);
      } else if ("--logLevel".equals(optionList.get(i))) {
        // The value is the next word, and a later occurrence replaces an earlier one; the value is
        // applied only after the root context exists.
        if (i + 1 == optionList.size() || optionList.get(i + 1).startsWith("--")) {
          log.error("Missing option value for " + optionList.get(i));
        }
        logLevel = optionList.get(++i);
      } else if ("--logFile".equals(optionList.get(i))) {
        if (i + 1 == optionList.size() || optionList.get(i + 1).startsWith("--")) {
          log.error("Missing option value for " + optionList.get(i));
        }
        logFile = optionList.get(++i);
      } else if ("--logPrefix".equals(optionList.get(i))) {
        if (i + 1 == optionList.size() || optionList.get(i + 1).startsWith("--")) {
          log.error("Missing option value for " + optionList.get(i));
        }
        logPrefix = optionList.get(++i);
      } else {
        optionMatch = false;
        // Options the launcher does not know are offered to each extension in load order. The
        // first one to return an index other than -1 consumes the option, and that index names the
        // next option to process.
        int nextIndex = -1;
        for (LauncherExtension extension : extList) {
          nextIndex = extension.processOption(optionList, i);
          if (nextIndex != -1) { // index of the next option to process
            optionMatch = true;
            i = nextIndex - 1; // the loop increment follows
            break;
          }
        }
      }
      if (!optionMatch) {
        log.error("Unknown option: " + optionList.get(i));
      }
    }

    // Reached only when no option was consumed from any source; `showHelp` exits the process.
    if (!optionFound) { // no options found
      showHelp(); // quits
    }
    if (cmdList.size() == 0) {
      log.error("No components to start");
    }

    if (noPrompt) {
      props.setProperty(".noPrompt", "true");
    }

    // The root context needs the final `props` and `ccl`, and the runtime needs the initialized
    // root context; `initContext` then links the two.
    rootContext = new RootContextImpl(props, ccl);
    rootContext.init(log, null);
    runtime = new RuntimeImpl(log, rootContext, props, files, moduleByName, moduleErrors, relaunch, moduleError);
    rootContext.initContext(runtime);

    if (logLevel != null) {
      // An empty result means the value was accepted. Otherwise the message is logged as a warning
      // and the level falls back to the existing property.
      String result = rootContext.setProperty("logLevel", logLevel, null);
      if (!"".equals(result)) {
        log.println("Warning: " + result);
        logLevel = null;
      }
    }
    // Without a usable option, an existing `logLevel` property is applied to the log; otherwise
    // the log's current level is written back, so the log and the context agree.
    if (logLevel == null) {
      String level = rootContext.getProperty("logLevel", null);
      String result;
      if (level != null && !"".equals(level)) {
        result = log.setLevel(level);
      } else {
        result = rootContext.setProperty("logLevel", log.getLevel(), null);
      }
      if (!"".equals(result)) {
        log.println("Warning: " + result);
      }
    }

    if (logFile != null) {
      String result = rootContext.setProperty("logFile", logFile, null);
      if (!"".equals(result)) {
        log.println("Warning: " + result);
        logFile = null;
      }
    }
    // The value "-" passes a null file to the log, and a relative name is resolved against the
    // config directory: "app.log" with config directory "conf" gives "conf/app.log".
    if (logFile == null) {
      String file = rootContext.getProperty("logFile", null);
      String result;
      if (file != null && !"".equals(file)) {
        File fileObj;
        if ("-".equals(file)) {
          fileObj = null;
        } else {
          fileObj = new File(file);
          if (!fileObj.isAbsolute()) {
            fileObj = new File(configFileDir, file);
          }
        }
        // The log file is appended to only when the .relaunch value is "true".
        boolean append = "true".equals(relaunchValue);
        result = log.setFile(fileObj, append);
      } else {
        // Without a `logFile` property, the default log file name from module metadata is set in
        // the root context.
        result = rootContext.setProperty("logFile", defaultLogFileName, null);
      }
      if (!"".equals(result)) {
        log.println("Warning: " + result);
      }
    }

    // A `--logPrefix` option goes through the root context; otherwise a non-empty `.logPrefix`
    // property is applied directly to the log.
    if (logPrefix != null) {
      rootContext.setProperty("logPrefix", logPrefix, null);
    } else {
      String prefix = props.getProperty(".logPrefix");
      if (prefix != null && !"".equals(prefix)) {
        log.setPrefix(prefix);
      }
    }

    // The runtime is initialized before its about text is requested below.
    runtime.init();

    if (noConsole) {
      log.println("~-~", null);
    }

    // The about text is logged one line at a time. A trailing newline adds no empty line: "a\nb\n"
    // logs "a" and "b".
    try {
      String runtimeInfo = runtime.getAboutInfo();
      int pos = 0;
      while (pos < runtimeInfo.length()) {
        int lf = runtimeInfo.indexOf('\n', pos);
        if (lf == -1) {
          lf = runtimeInfo.length();
        }
        String line = runtimeInfo.substring(pos, lf);
        log.info(line);
        pos = lf + 1;
      }
    } catch (RuntimeActionException e) {
      log.error(e.getMessage());
    }

    // Missing system properties appear as empty strings, because `getJavaProperty` never returns
    // null.
    String jreLine = getJavaProperty("java.runtime.name") + " (build " + getJavaProperty("java.runtime.version") + ")";
    log.warning(jreLine);
    String vmLine = getJavaProperty("java.vm.name") + " (build " + getJavaProperty("java.vm.version") + ", " + getJavaProperty("java.vm.info")
        + ")";
    log.warning(vmLine);
    log.warning("Platform default charset is " + Charset.defaultCharset().name());

    log.debug("classpath: " + getJavaProperty("java.class.path"));

    // With a console, the caller's reader is handed to the log. In no-console mode combined with
    // quiet logging, standard input and output are closed instead.
    if (!noConsole) {
      log.setConsoleReader(consoleInput);
    } else {
      if (log.isQuiet()) {
        try {
          System.in.close();
        } catch (IOException e) {
          log.fatalEx("Error closing System.in: ", e);
        }
        System.out.close();
      }
    }

    // Commands run in option order. A `--start` before any `--context` creates one property-less
    // context lazily, and each later `--context` replaces the current creation context.
    Context creationContext = null;
    for (ArrayList<String> cmdParams : cmdList) {
      String cmdString = "";
      for (String word : cmdParams) {
        cmdString += word + " ";
      }
      log.debug("creating component: " + cmdString);

      // Removing the marker leaves only the key=value words, which become the component's or
      // context's settings.
      if ("--start".equals(cmdParams.remove(0))) {
        if (creationContext == null) {
          creationContext = rootContext.createContext(new ArrayList<String>());
        }

        Component c = creationContext.createComponent(cmdParams, Component.class);
        creationContext.addComponent(c);

        // Components that implement `RuntimeEvents` are registered so the runtime can notify them.
        if (c instanceof RuntimeEvents) {
          runtime.addEventListener((RuntimeEvents) c);
        }
      } else {
        creationContext = rootContext.createContext(cmdParams);
      }
    }

    // Requests the console service before the runtime runs; the returned reference is not used.
    runtime.getService("org.midaza.lib.ConsoleService", RuntimeEvents.class);

    // The runtime's result becomes the return value of `launch`.
    boolean ok = runtime.run();

    if (noHup) {
      Signals.resetHup(log);
    }

    return ok;
  }

  /**
   * Returns an empty string instead of null, so the status lines above can concatenate the value
   * directly.
   */
  private static String getJavaProperty(String propertyName) {
    String propertyValue = System.getProperty(propertyName);
    return (propertyValue != null) ? propertyValue : "";
  }

  /**
   * Keeps the text up to and including the last '-' and appends "*": "app-1.0.pkg" gives "app-*",
   * and a name without a dash gives "*".
   */
  private static String getPackageKey(String name) {
    return name.substring(0, name.lastIndexOf('-') + 1) + "*";
  }

  /**
   * Returns the first problem found as a message, or null when the module passes. As a side
   * effect, it copies dot-prefixed keys into `moduleProps` or `defaultProps` when `fileName` is
   * the main or runtime module.
   */
  private String checkModuleProperties(ZipFile openZip, ZipEntry propsEntry, String fileName, Map<String, File> moduleByName) {
    Properties moduleProperties = new Properties();
    InputStream moduleStream = null;
    String error = null;
    try {
      moduleStream = openZip.getInputStream(propsEntry);
      moduleStream = new BufferedInputStream(moduleStream);
      moduleProperties.load(moduleStream);
    } catch (Exception e) {
      error = "Error reading module.properties in module file " + openZip.getName() + ": " + e;
    } finally {
      if (moduleStream != null) {
        try {
          moduleStream.close();
        } catch (IOException e) {
          if (error == null) {
            error = "Error closing module file " + openZip.getName() + ": " + e;
          }
        }
      }
    }
    // A read or close failure is returned before any key is examined, so such a module contributes
    // no properties.
    if (error != null) {
      return error;
    }

    ArrayList<String> requireList = new ArrayList<String>();
    ArrayList<String> conflictList = new ArrayList<String>();
    Set<String> moduleKeys = moduleProperties.stringPropertyNames();
    for (String moduleKey : moduleKeys) {
      // Only the two dependency keys are matched without regard to case; dot-prefixed keys are
      // copied with their case preserved.
      String key = moduleKey.toLowerCase();

      String badName = null;

      if ("module.requires".equals(key)) {
        badName = parseModuleProperty(moduleProperties.getProperty(moduleKey), requireList);
      }
      if ("module.conflict".equals(key)) {
        badName = parseModuleProperty(moduleProperties.getProperty(moduleKey), conflictList);
      }

      // Keys are visited in no set order, so dot-prefixed keys visited before a syntax error may
      // already have been copied.
      if (badName != null) {
        return "Syntax error in module.properties for " + fileName + ": incorrect name " + badName;
      }

      if (fileName.equals(mainModuleName) && moduleKey.startsWith(".")) {
        moduleProps.setProperty(moduleKey, moduleProperties.getProperty(moduleKey));
      }
      if (fileName.equals(runtimeModuleName) && moduleKey.startsWith(".")) {
        defaultProps.setProperty(moduleKey, moduleProperties.getProperty(moduleKey));
      }
    }

    for (int i = 0; i < requireList.size(); i++) {
      String requirement = requireList.get(i);
      String operator;

      // A requirement may start with one of five four-character operators, and without one it
      // means "at least". For example, "{lt}foo-2.0" keeps "{lt}" and checks "foo-2.0".
      if (requirement.startsWith("{lt}") || requirement.startsWith("{le}") || requirement.startsWith("{eq}") || requirement.startsWith("{ge}")
          || requirement.startsWith("{gt}")) {
        operator = requirement.substring(0, 4);
        requirement = requirement.substring(4);
      } else {
        operator = "{ge}"; // default operator
      }

      String requiredVersion = getModuleVersion(requirement);

      // `parseModuleProperty` stored names in lower case, so the key built here, such as "foo-*",
      // matches only lower-case keys in `moduleByName`.
      File reqFile = moduleByName.get(getModuleKey(requirement));
      if (reqFile == null) {
        return "Module '" + fileName + "' requires module '" + requirement + "'";
      }

      // The actual version comes from the registered file name: "foo-1.5.jar" gives "1.5", which
      // passes "{lt}foo-2.0".
      String actualVersion = getModuleVersion(reqFile.getName());
      if (!compareModuleVersion(actualVersion, requiredVersion, operator)) {
        return "Module '" + fileName + "' requires module '" + requirement + "'";
      }
    }

    // A conflict without an operator means "equal to", and a module that is not registered never
    // conflicts.
    for (int i = 0; i < conflictList.size(); i++) {
      String conflict = conflictList.get(i);
      String operator;

      if (conflict.startsWith("{lt}") || conflict.startsWith("{le}") || conflict.startsWith("{eq}") || conflict.startsWith("{ge}")
          || conflict.startsWith("{gt}")) {
        operator = conflict.substring(0, 4);
        conflict = conflict.substring(4);
      } else {
        operator = "{eq}"; // default operator
      }

      String conflictVersion = getModuleVersion(conflict);

      File conFile = moduleByName.get(getModuleKey(conflict));
      if (conFile != null) {
        String actualVersion = getModuleVersion(conFile.getName());
        if (compareModuleVersion(actualVersion, conflictVersion, operator)) {
          return "Module '" + fileName + "' conflicts with module '" + conFile.getName() + "'";
        }
      }

    }
    return null;
  }

  /**
   * Splits a comma-separated list. Each trimmed name needs a numeric version after its last '-'
   * and a non-empty base. The name is lowercased, with any .jar or .zip suffix removed, before
   * being added to `list`. The first bad name is returned, and null means all were valid.
   */
  private String parseModuleProperty(String propertyValue, ArrayList<String> list) {
    int startIndex = 0;
    while (startIndex < propertyValue.length()) {
      int commaIndex = propertyValue.indexOf(',', startIndex);
      if (commaIndex == -1) {
        commaIndex = propertyValue.length();
      }
      String name = propertyValue.substring(startIndex, commaIndex).trim();

      // An empty element such as the middle one in "a-1,,b-2" has no version and is returned as a
      // bad name, while a trailing comma simply ends the loop.
      if (getModuleVersion(name) == null) {
        return name; // missing or invalid version
      }
      // The dash index found in `name` also holds for `moduleName`, because removing the suffix
      // only shortens the text after the dash.
      int versionIndex = name.lastIndexOf('-');
      if (versionIndex <= 0) {
        return name; // missing or empty basename
      }

      String extension = null;
      int nameLen = name.length();
      if (nameLen > 4) {
        extension = name.substring(nameLen - 4).toLowerCase();
      }
      String moduleName; // lower case, without extension
      if (!".jar".equals(extension) && !".zip".equals(extension)) {
        moduleName = name.toLowerCase();
      } else {
        moduleName = name.substring(0, name.length() - 4).toLowerCase();
      }
      String keyName = moduleName.substring(0, versionIndex); // base name of module
      // A base ending in ')' is accepted only when '(' is the character right before it, so
      // "bar()-1.0" passes and "bar(x)-1.0" is rejected.
      if (keyName.charAt(keyName.length() - 1) == ')') {
        versionIndex = keyName.lastIndexOf('(');
        if (versionIndex <= 0 || versionIndex != keyName.length() - 2) {
          return name; // invalid parenthesized keyword
        }
      }

      list.add(moduleName);

      startIndex = commaIndex + 1;
    }
    return null;
  }

  /**
   * Returns the version of a module from its file name.
   *
   * @param moduleName
   *          a String containing a module's file name
   * @return a String containing the module version, or null if no version
   */
  public static String getModuleVersion(String moduleName) {
    // Strips a .jar or .zip suffix without regard to case, then takes the text after the last '-'.
    // "foo-1.2.jar" gives "1.2", while "foo-1.2b", "-1" and "foo-" give null.
    int moduleNameLen = moduleName.length();
    String extension = null;
    if (moduleNameLen > 4) {
      extension = moduleName.substring(moduleNameLen - 4).toLowerCase();
    }
    if (".jar".equals(extension) || ".zip".equals(extension)) {
      moduleName = moduleName.substring(0, moduleName.length() - 4);
    }
    int verIndex = moduleName.lastIndexOf('-');
    if (verIndex <= 0 || verIndex >= moduleName.length() - 1) {
      return null;
    }
    String version = moduleName.substring(verIndex + 1);
    // Only digits and dots are allowed, so a version made only of dots passes this check.
    for (int i = 0; i < version.length(); i++) {
      char c = version.charAt(i);
      if (c != '.' && (c < '0' || c > '9')) {
        return null;
      }
    }
    return version;
  }

  /**
   * The name must contain a '-'. parseModuleProperty, and the start through getModuleVersion, make
   * sure it does before any name reaches this method. For example "foo-1.2" gives "foo-*".
   */
  public static String getModuleKey(String moduleName) {
    return moduleName.substring(0, moduleName.lastIndexOf('-')) + "-*";
  }

  /**
   * Every caller in this class passes one of the five operators, so the error path at the end
   * serves only other input.
   */
  private boolean compareModuleVersion(String actualVersion, String requiredVersion, String operator) {
    if ("{lt}".equals(operator)) {
      return (compareVersion(actualVersion, requiredVersion) < 0); // "less than"
    }
    if ("{le}".equals(operator)) {
      return (compareVersion(actualVersion, requiredVersion) <= 0); // "less than or equal to"
    }
    if ("{eq}".equals(operator)) {
      return (compareVersion(actualVersion, requiredVersion) == 0); // "equal to"
    }
    if ("{ge}".equals(operator)) {
      return (compareVersion(actualVersion, requiredVersion) >= 0); // "greater than or equal to"
    }
    if ("{gt}".equals(operator)) {
      return (compareVersion(actualVersion, requiredVersion) > 0); // "greater than"
    }
    log.error("Module comparison failure for " + actualVersion + " and " + requiredVersion + ": " + operator);
    return false;
  }

  /**
   * Compares dot-separated parts as integers from left to right, and an empty part counts as 0.
   * "1.10" against "1.9" returns 1. When all shared parts are equal, the shorter version is
   * smaller, so "1.2" against "1.2.0" returns -1.
   */
  private static int compareVersion(String actualVersion, String requiredVersion) {
    int actualStart = 0;
    int requiredStart = 0;
    while (true) {
      int actualEnd = actualVersion.indexOf('.', actualStart);
      int requiredEnd = requiredVersion.indexOf('.', requiredStart);
      if (actualEnd == -1) {
        actualEnd = actualVersion.length();
      }
      if (requiredEnd == -1) {
        requiredEnd = requiredVersion.length();
      }

      String actualVerString = actualVersion.substring(actualStart, actualEnd);
      String requiredVerString = requiredVersion.substring(requiredStart, requiredEnd);
      int actualVerParsed = 0;
      int requiredVerParsed = 0;
      try {
        if (!"".equals(actualVerString)) {
          actualVerParsed = Integer.parseInt(actualVerString);
        }
        if (!"".equals(requiredVerString)) {
          requiredVerParsed = Integer.parseInt(requiredVerString);
        }
      } catch (NumberFormatException e) {
        // After a parse failure, the parts not yet parsed keep the value 0 for this comparison.
        log.error("Version comparison failure for " + actualVersion + " and " + requiredVersion);
      }

      if (actualVerParsed != requiredVerParsed) {
        return actualVerParsed - requiredVerParsed;
      }
      if (actualEnd == actualVersion.length()) {
        return (requiredEnd == requiredVersion.length()) ? 0 : -1; // shorter version means less than
      }
      if (requiredEnd == requiredVersion.length()) {
        return 1; // actual is longer, and is greater than required
      }

      actualStart = actualEnd + 1;
      requiredStart = requiredEnd + 1;
    }
  }

  /**
   * Closes all JAR files.
   */
  public void closeJarFiles() {
    // `ccl` is null when `run` failed before building it, and it is not a `ComponentClassLoader`
    // on Android; in both cases nothing is closed.
    if (ccl instanceof ComponentClassLoader) {
      ((ComponentClassLoader) ccl).closeJarFiles();
    }
  }

  private InputStream openConfigFile(String configFileDir, String configFileName) {
    FileInputStream configFileStream = null;
    try {
      // Both fields are set before opening, so the caller can report the path and
      // `createConfigFile` can reuse the directory. A missing file returns null through
      // `FileNotFoundException`.
      this.configFileDir = configFileDir;
      configFile = new File(configFileDir, configFileName);
      configFileStream = new FileInputStream(configFile);
    } catch (IOException e) {
      // fall through, error handled in calling code
    }
    return configFileStream;
  }

  private File createConfigFile(String configFileDir, String configFileName) {
    File configDir = new File(configFileDir);
    // Missing directories are created, and a failure to create them returns null, which the caller
    // reports.
    if (!configDir.isDirectory() && !configDir.mkdirs()) {
      return null;
    }

    this.configFileDir = configFileDir;
    File configFile = new File(configFileDir, configFileName);
    try {
      // A file that already exists is left as it is and still returned.
      configFile.createNewFile();
    } catch (IOException e) {
      return null;
    }
    return configFile;
  }

  /**
   * Splits at the first '=', so "a=b=c" sets key "a" to "b=c", while "=x" and "a=" are reported as
   * errors.
   */
  private void setProperty(String setting) {
    int equalsIndex = setting.indexOf("=");
    if (equalsIndex == -1) {
      log.error("Incorrect syntax for property " + setting);
    } else if (equalsIndex == 0) {
      log.error("Missing name for property " + setting);
    } else if (equalsIndex == setting.length() - 1) {
      log.error("Missing value for property " + setting);
    } else {
      String propertyName = setting.substring(0, equalsIndex);
      String propertyValue = setting.substring(equalsIndex + 1, setting.length());
      log.debug("Launcher: setting property " + propertyName + " to value " + propertyValue);
      props.setProperty(propertyName, propertyValue);
    }
  }

  private void addLauncherExtensions(Properties launcherExtProps) {
    addLauncherExtensionNames(launcherExtProps.getProperty(".launcherExt"));
  }

  /**
   * Names are split by `tokenize`, so quoted names may contain spaces; a name already listed is
   * skipped.
   */
  private void addLauncherExtensionNames(String launcherExtNames) {
    if (launcherExtNames != null) {
      for (String className : tokenize(launcherExtNames)) {
        if (!extClasses.contains(className)) { // detect duplicate class declarations
          extClasses.add(className);
        }
      }
    }
  }

  /**
   * Removes recognized flags from the list in place, and `i--` keeps the index on the element that
   * moved into the removed slot. For example, ["--debug", "--start", "x=1"] becomes ["--start",
   * "x=1"].
   */
  private void parseConsoleOptions(ArrayList<String> optionList) { // affects cmd line, cmd file, props file options

    for (int i = 0; i < optionList.size(); i++) {
      if ("--warning".equals(optionList.get(i))) {
        log.setWarning(true);
        optionList.remove(i--);
        optionFound = true;
      } else if ("--verbose".equals(optionList.get(i))) {
        log.setVerbose(true);
        optionList.remove(i--);
        optionFound = true;
      } else if ("--debug".equals(optionList.get(i))) {
        log.setDebug(true);
        optionList.remove(i--);
        optionFound = true;
      } else if ("--trace".equals(optionList.get(i))) {
        log.setTrace(true);
        optionList.remove(i--);
        optionFound = true;
      } else if ("--console".equals(optionList.get(i))) {
        if (i + 1 == optionList.size() || optionList.get(i + 1).startsWith("--")) {
          log.error("Missing option value for " + optionList.get(i));
        }
        // The value is removed before the flag, and the flag is still at index `i` when the error
        // message reads it.
        String consoleType = optionList.remove(i + 1);
        if ("stdout".equals(consoleType)) {
          log.setConsoleOutput(System.out);
        } else if ("stderr".equals(consoleType)) {
          log.setConsoleOutput(System.err);
        } else {
          log.error("Unknown option value '" + consoleType + "' for " + optionList.get(i));
        }
        optionList.remove(i--);
        optionFound = true;

      } else if ("--noprompt".equals(optionList.get(i))) {
        noPrompt = true;
        optionList.remove(i--);
        optionFound = true;
      } else if ("--noconsole".equals(optionList.get(i))) {
        noConsole = true;
        optionList.remove(i--);
        optionFound = true;
      } else if ("--quiet".equals(optionList.get(i))) {
        noConsole = true;
        log.setQuiet(true);
        optionList.remove(i--);
        optionFound = true;
      } else if ("--nohup".equals(optionList.get(i))) {
        noHup = true;
        optionList.remove(i--);
        optionFound = true;
      }
    }
  }

  /**
   * Removes each `--path` and the words after it, up to the next "--" word, and returns those
   * words in order. `i--` re-examines the word that moved into position `i`.
   */
  private ArrayList<String> parsePathOption(ArrayList<String> optionList, String optionSource, boolean optionsAllowed) {
    ArrayList<String> paths = new ArrayList<String>();

    for (int i = 0; i < optionList.size(); i++) {
      if ("--path".equals(optionList.get(i))) {
        if (!optionsAllowed) {
          log.error("--path option not valid" + optionSource);
        }
        optionList.remove(i);
        int lengthBefore = paths.size();
        while (i < optionList.size() && !optionList.get(i).startsWith("--")) {
          paths.add(optionList.remove(i));
        }
        if (paths.size() == lengthBefore) {
          log.error("Missing option value for --path" + optionSource);
        }
        i--; // the loop increment follows
        optionFound = true;
      }
    }
    return paths;
  }

  /**
   * Leaves the list unchanged; `showHelp` exits, so any `--help` ends the launch.
   */
  private void parseHelpOption(ArrayList<String> optionList, String optionSource, boolean optionsAllowed) {
    for (int i = 0; i < optionList.size(); i++) {
      if ("--help".equals(optionList.get(i))) {
        if (!optionsAllowed) {
          log.error("--help option not valid" + optionSource);
        }
        showHelp(); // quits
        optionFound = true;
      }
    }
  }

  /**
   * Each `--props` takes exactly one following word, a later one replaces an earlier one, and the
   * flag and its value are both removed.
   */
  private String parsePropsOption(ArrayList<String> optionList, String optionSource, boolean optionsAllowed) {
    String propsOpt = null;

    for (int i = 0; i < optionList.size(); i++) {
      if ("--props".equals(optionList.get(i))) {
        if (!optionsAllowed) {
          log.error("--props option not valid" + optionSource);
        }
        optionList.remove(i);
        if (i < optionList.size() && !optionList.get(i).startsWith("--")) {
          propsOpt = optionList.remove(i);
        } else {
          log.error("Missing option value for --props" + optionSource);
        }
        i--; // the loop increment follows
        optionFound = true;
      }
    }
    return propsOpt;
  }

  /**
   * The source's options are logged on one line and then appended unchanged to the merged list.
   */
  private void addOptions(ArrayList<String> optionListDst, ArrayList<String> optionListSrc, String source) {
    String optionStr = "";
    for (String option : optionListSrc) {
      optionStr += option + " ";
    }
    log.debug("Options from " + source + ": " + optionStr);
    optionListDst.addAll(optionListSrc);
  }

  /**
   * The output order is the about text, then each extension's help, then the built-in options,
   * then the command-line-only options, after which the process exits with status 0.
   */
  private void showHelp() {
    String[] aboutText = { aboutInfo, "", "Options (command line or properties file):" };

    String[] optionText = {
        " --set <key>=<value>...        set property values",
        " --start <key>=<value>...      start component and set its property values",
        " --context [<key>=<value>...]  create context with optional property values",
        " --warning                     display warning messages",
        " --verbose                     display additional information",
        " --debug                       display debugging information",
        " --trace                       display detailed trace information",
        " --console <output>            set console output stream (stdout/stderr)",
        " --noprompt                    run without prompting for console input",
        " --noconsole                   run without a console",
        " --quiet                       run without a console and close stdio streams",
        " --nohup                       ignore SIGHUP signal",
        " --logLevel <level>            set logging level (info/verbose/debug/trace)",
        " --logFile < file>              set log file name",
        " --logPrefix <prefix>          set prefix for log messages"
    };

    String[] commandLineText = {
        "",
        "Options (command line only):",
        " --path <location>...          add search locations for code and resources",
        " --props <filename>            use the specified properties file",
        " --help                        display this output"
    };

    // The event handler may rewrite the built-in help and every other extension's help, but not
    // its own.
    if (launcherEvent != null) {
      optionText = launcherEvent.filterHelpText(optionText);
    }

    int totalLen = aboutText.length + optionText.length + commandLineText.length;
    ArrayList<String[]> extensionHelpList = new ArrayList<String[]>();
    for (LauncherExtension extension : extList) {
      String[] extensionHelp = extension.getHelpText();
      if (launcherEvent != null && launcherEvent != extension) {
        extensionHelp = launcherEvent.filterHelpText(extensionHelp);
      }
      extensionHelpList.add(extensionHelp);
      totalLen += extensionHelp.length;
    }

    String[] outputText = new String[totalLen];
    System.arraycopy(aboutText, 0, outputText, 0, aboutText.length);
    int pos = aboutText.length;
    for (int i = 0; i < extensionHelpList.size(); i++) {
      String[] extensionHelp = extensionHelpList.get(i);
      System.arraycopy(extensionHelp, 0, outputText, pos, extensionHelp.length);
      pos += extensionHelp.length;
    }
    System.arraycopy(optionText, 0, outputText, pos, optionText.length);
    System.arraycopy(commandLineText, 0, outputText, pos + optionText.length, commandLineText.length);

    log.println(outputText);
    log.systemExit(0);
  }

  private ArrayList<String> tokenize(String propsValue) {
    ArrayList<String> list = new ArrayList<String>();

    StreamTokenizer tokenizer = new StreamTokenizer(new StringReader(propsValue));
    tokenizer.resetSyntax();
    tokenizer.wordChars('!', '\u00ff');
    tokenizer.whitespaceChars(0, ' ');
    tokenizer.quoteChar('\"');
    while (true) {
      try {
        tokenizer.nextToken();
      } catch (IOException e) {
        log.fatalEx("Error tokenizing property value", e);
      }
      if (tokenizer.ttype == StreamTokenizer.TT_EOF) {
        return list;
      }
      if (tokenizer.ttype != StreamTokenizer.TT_WORD && tokenizer.ttype != '\"') {
        log.error("Unexpected token in property value");
      }
      list.add(tokenizer.sval);
    }
  }
}
