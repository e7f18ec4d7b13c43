package org.midaza.core;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

import org.midaza.Context;
import org.midaza.RuntimeActionException;
import org.midaza.RuntimeEvents;

/**
 * The runtime: it tells its listeners when it starts and stops, and runs until it is stopped.
 */
public class RuntimeImpl {

  private LogImpl log;
  private RootContextImpl rootContext;
  private Properties props;
  private ArrayList<File> files;
  private String moduleError;
  private ArrayList<RuntimeEvents> listeners = new ArrayList<RuntimeEvents>();
  private boolean stopped;

  /**
   * Creates the runtime.
   *
   * @param log
   *          the log
   * @param rootContext
   *          the root context
   * @param props
   *          the launcher properties
   * @param files
   *          the module files
   * @param moduleByName
   *          the module files by key
   * @param moduleErrors
   *          the module files without a version
   * @param relaunch
   *          the relaunch value, or null
   * @param moduleError
   *          the module check error, or null
   */
  public RuntimeImpl(LogImpl log, RootContextImpl rootContext, Properties props, ArrayList<File> files, Map<String, File> moduleByName,
                     ArrayList<File> moduleErrors, String relaunch, String moduleError) {
    this.log = log;
    this.rootContext = rootContext;
    this.props = props;
    this.files = files;
    this.moduleError = moduleError;
  }

  /**
   * Reports the module check error, if any. The run goes on.
   */
  public void init() {
    if (moduleError != null) {
      log.println("Warning: " + moduleError);
    }
  }

  /**
   * Adds a listener for the runtime's start and stop.
   *
   * @param listener
   *          the listener
   */
  public void addEventListener(RuntimeEvents listener) {
    listeners.add(listener);
  }

  /**
   * Returns the about line, the runtime version and the module files, one a line.
   *
   * @return the runtime information
   * @throws RuntimeActionException
   *           when the information can't be given
   */
  public String getAboutInfo() throws RuntimeActionException {
    String info = props.getProperty(".aboutInfo") + "\nRuntime version " + props.getProperty(".runtimeVersion") + "\n";
    for (File file : files) {
      info += "Module file " + file.getPath() + "\n";
    }
    return info;
  }

  /**
   * Creates a service, registers it as a listener and returns it. The service class has a
   * constructor taking the runtime and the root context.
   *
   * @param className
   *          the name of the service class
   * @param type
   *          the type the service must have
   * @return the service
   */
  public <T> T getService(String className, Class<T> type) {
    T service = type.cast(Factory.newInstance(RuntimeImpl.class.getClassLoader(), className, new Object[] { this, rootContext },
                                              new Class<?>[] { RuntimeImpl.class, Context.class }, type, log));
    addEventListener((RuntimeEvents) service);
    return service;
  }

  /**
   * Starts the listeners, waits until the runtime is stopped, then stops them in reverse order.
   *
   * @return true
   */
  public boolean run() {
    for (RuntimeEvents listener : listeners) {
      listener.runtimeStarted();
    }
    synchronized (this) {
      while (!stopped) {
        try {
          wait();
        } catch (InterruptedException e) {
          stopped = true;
        }
      }
    }
    for (int i = listeners.size() - 1; i >= 0; i--) {
      listeners.get(i).runtimeStopping();
    }
    return true;
  }

  /**
   * Stops the runtime, so that run returns.
   */
  public synchronized void stop() {
    stopped = true;
    notifyAll();
  }
}
