/*
 * Integration tests that run the built launcher jar in a child process through JarRun, each in a
 * fresh temporary folder with Greeter compiled into "comp". Most runs feed "exit" on the console
 * so the launcher stops its components and ends. Runs that are expected to fail pass no input and
 * check for exit code 1 and the message in stdout. Greeter prints "init <name> <greeting>
 * <place>", then "started" and "stopping", so the output shows which properties reached which
 * component, and in which order.
 */
package org.midaza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs a user runs with the launcher alone: help, components, contexts, properties, logging,
 * console, signals, config and properties files, and where classes load from.
 */
class LauncherIT {

  @TempDir
  Path dir;

  @BeforeEach
  void compileGreeter() throws Exception {
    JarRun.compile(dir.resolve("comp"), JarRun.GREETER);
  }

  @Test
  void helpShowsAboutAndOptionsAndCreatesConfigFile() throws Exception {
    // "-D.configDir=cfg" is moved before -jar by JarRun.start, so it becomes a JVM property; the
    // folder resolves inside the run folder.
    JarRun help = JarRun.run(dir, null, "-D.configDir=cfg", "--help");
    assertEquals(0, help.code, help.toString());
    assertTrue(help.out.startsWith("midaZa 1.0.0, "), help.toString());
    assertTrue(help.out.contains(" --start <key>=<value>...") && help.out.contains(" --help "), help.toString());
    assertTrue(Files.isRegularFile(dir.resolve("cfg/midaza.config")));
    // A run with no options at all must print exactly the same help text.
    assertEquals(help.out, JarRun.run(dir, null).out);
  }

  @Test
  void componentsStartInOrderAndStopInReverseAtExit() throws Exception {
    JarRun run = JarRun.run(dir, "exit\n", "--path", "comp", "--start", "type=demo.Greeter", "name=Ann", "--start", "type=demo.Greeter",
                            "name=Bob");
    assertEquals(0, run.code, run.toString());
    // Both components are initialised before either starts, and they stop in reverse order, Bob
    // before Ann.
    assertTrue(run.out.matches("(?s).*init Ann.*init Bob.*started Ann.*started Bob.*stopping Bob.*stopping Ann.*"), run.toString());
    // A --path entry that doesn't exist does not stop the run; the later "comp" entry still
    // supplies the class.
    run = JarRun.run(dir, "exit\n", "--path", "none", "--path", "comp", "--start", "type=demo.Greeter", "name=Ann");
    assertTrue(run.out.contains("started Ann"), run.toString());
  }

  @Test
  void contextPropertiesReachOnlyLaterComponentsAndTypeIsRefused() throws Exception {
    // The --context properties are given after Zed's --start and before Ann's.
    JarRun run = JarRun.run(dir, "exit\n", "--path", "comp", "--start", "type=demo.Greeter", "name=Zed", "--context", "place=Earth",
                            "--start", "type=demo.Greeter", "name=Ann");
    // Zed sees place null and Ann sees Earth, so --context reaches only components started after
    // it; greeting stays null for both.
    assertTrue(run.out.contains("init Zed null null") && run.out.contains("init Ann null Earth"), run.toString());
    // "type" is reserved for --start, so setting it with --context ends the run with code 1.
    run = JarRun.run(dir, null, "--path", "comp", "--context", "type=x", "--start", "type=demo.Greeter");
    assertEquals(1, run.code);
    assertTrue(run.out.contains("Can't set \"type\" property using --context"), run.toString());
  }

  @Test
  void setPropertiesReachAllComponentsAndNeedKeyValue() throws Exception {
    // A --context with no key=value pairs is accepted, and the earlier --set greeting=Hi still
    // reaches Ann.
    JarRun run = JarRun.run(dir, "exit\n", "--path", "comp", "--set", "greeting=Hi", "--context", "--start", "type=demo.Greeter",
                            "name=Ann");
    assertTrue(run.out.contains("init Ann Hi null"), run.toString());
    // "foo" has no "=", so --set refuses it.
    run = JarRun.run(dir, null, "--path", "comp", "--set", "foo", "--start", "type=demo.Greeter");
    assertEquals(1, run.code);
    assertTrue(run.out.contains("Incorrect syntax for property foo"), run.toString());
  }

  @Test
  void badOptionsAndComponentsEndWithTheirMessage() throws Exception {
    // Each case is split on spaces and placed after "--path comp"; for example "--start name=x"
    // becomes the arguments "--start" and "name=x".
    String[][] cases = { { "--bogus", "Unknown option: --bogus" }, { "--start", "No properties specified for --start" },
        { "--start name=x", "No type specified for component" }, { "--start type=demo.Nope", "Class not found: demo.Nope" },
        { "--start type=java.lang.String", "is not a org.midaza.Component" } };
    for (String[] c : cases) {
      JarRun run = JarRun.run(dir, null, ("--path comp " + c[0]).split(" "));
      assertEquals(1, run.code, run.toString());
      assertTrue(run.out.contains(c[1]), run.toString());
    }
  }

  @Test
  void valueOptionGivenLastIsMissingItsValue() throws Exception {
    // Each of these options needs a value, so placing it last leaves the value missing.
    for (String option : new String[] { "--logLevel", "--logFile", "--logPrefix", "--console" }) {
      JarRun run = JarRun.run(dir, null, "--path", "comp", "--start", "type=demo.Greeter", option);
      assertEquals(1, run.code, run.toString());
      assertTrue(run.out.contains("Missing option value for " + option), run.toString());
    }
  }

  @Test
  void logFileAndPrefixAndDefaultLogFile() throws Exception {
    // The log file name is taken relative to the config folder, so my.log lands in cfg, and the
    // prefix comes before the banner.
    JarRun.run(dir, "exit\n", "-D.configDir=cfg", "--path", "comp", "--logFile", "my.log", "--logPrefix", "[p]", "--start",
               "type=demo.Greeter");
    assertTrue(Files.readString(dir.resolve("cfg/my.log")).startsWith("[p]midaZa 1.0.0"));
    // Naming a log file means the default midaza.log is not written.
    assertFalse(Files.exists(dir.resolve("cfg/midaza.log")));
    JarRun.run(dir, "exit\n", "-D.configDir=cfg", "--path", "comp", "--start", "type=demo.Greeter");
    assertTrue(Files.readString(dir.resolve("cfg/midaza.log")).startsWith("midaZa 1.0.0"));
  }

  @Test
  void logLevelsAndConsoleStream() throws Exception {
    // --debug shows property-setting messages and the "(build " line.
    JarRun run = JarRun.run(dir, "exit\n", "--path", "comp", "--debug", "--set", "a=b", "--start", "type=demo.Greeter");
    assertTrue(run.out.contains("Launcher: setting property a to value b") && run.out.contains("(build "), run.toString());
    run = JarRun.run(dir, "exit\n", "--path", "comp", "--start", "type=demo.Greeter");
    // At the default level the build line is hidden.
    assertFalse(run.out.contains("(build "), run.toString());
    // An unknown level is only warned about and the run still ends with code 0; --warning keeps
    // the debug messages out.
    run = JarRun.run(dir, "exit\n", "--path", "comp", "--warning", "--logLevel", "bogus", "--start", "type=demo.Greeter");
    assertEquals(0, run.code, run.toString());
    assertTrue(run.out.contains("Warning: Unknown log level bogus") && run.out.contains("(build "), run.toString());
    assertFalse(run.out.contains("Launcher: setting"), run.toString());
    // "--console stderr" moves the banner from stdout to stderr.
    run = JarRun.run(dir, "exit\n", "--path", "comp", "--console", "stderr", "--start", "type=demo.Greeter");
    assertTrue(run.err.contains("midaZa 1.0.0") && !run.out.contains("midaZa 1.0.0"), run.toString());
  }

  @Test
  void consoleAnswersPromptsAndExits() throws Exception {
    // The lines after "exit" are never read, so "never" must not appear.
    JarRun run = JarRun.run(dir, "hello\nexit\nnever\n", "--path", "comp", "--start", "type=demo.Greeter");
    assertEquals(0, run.code, run.toString());
    assertTrue(run.out.contains("midaZa> Unknown command: hello") && !run.out.contains("never"), run.toString());
    // With --noprompt no prompt is printed; the input ends without "exit", yet the run still ends
    // and Ann is stopped.
    run = JarRun.run(dir, "hello\n", "--path", "comp", "--noprompt", "--start", "type=demo.Greeter", "name=Ann");
    assertTrue(run.out.contains("Unknown command: hello") && run.out.contains("stopping Ann") && !run.out.contains("midaZa>"),
               run.toString());
  }

  @Test
  void noConsoleAndQuietKeepRunning() throws Exception {
    // With either option the launcher is expected to ignore the "exit" input and keep running
    // until it is destroyed.
    for (String option : new String[] { "--noconsole", "--quiet" }) {
      Process process = JarRun.start(dir, "exit\n", "--path", "comp", option, "--start", "type=demo.Greeter", "name=Ann");
      JarRun.await(dir, "~-~");
      assertFalse(process.waitFor(2, TimeUnit.SECONDS), option + " ended the run");
      process.destroy();
      String out = Files.readString(dir.resolve("stdout.txt"));
      // Only --quiet keeps Greeter's "started Ann" out of stdout.
      assertEquals(!"--quiet".equals(option), out.contains("started Ann"), out);
    }
  }

  @Test
  void noHupIgnoresHangUp() throws Exception {
    // --noconsole leaves the hang-up as the only thing that could end the run.
    Process process = JarRun.start(dir, null, "--path", "comp", "--nohup", "--noconsole", "--start", "type=demo.Greeter", "name=Ann");
    JarRun.await(dir, "started Ann");
    JarRun.hangUp(process);
    assertFalse(process.waitFor(2, TimeUnit.SECONDS), "SIGHUP ended the run");
    process.destroy();
    process = JarRun.start(dir, null, "--path", "comp", "--noconsole", "--start", "type=demo.Greeter", "name=Ann");
    JarRun.await(dir, "started Ann");
    JarRun.hangUp(process);
    // Without --nohup, SIGHUP is expected to end the run within 10 seconds.
    assertTrue(process.waitFor(10, TimeUnit.SECONDS), "SIGHUP did not end the run");
  }

  @Test
  void configFileOptionsApplyFirst() throws Exception {
    Files.createDirectories(dir.resolve("cfg"));
    // The ".options" in cfg/midaza.config are applied before the command line, so the command's
    // place=Cmd replaces Cfg while greeting keeps Cfg.
    Files.writeString(dir.resolve("cfg/midaza.config"), ".options=--path comp --set greeting=Cfg place=Cfg\n");
    JarRun run = JarRun.run(dir, "exit\n", "-D.configDir=cfg", "--set", "place=Cmd", "--start", "type=demo.Greeter", "name=Ann");
    assertTrue(run.out.contains("init Ann Cfg Cmd"), run.toString());
  }

  @Test
  void propertiesFileFromConfigFolderOrPath() throws Exception {
    Files.writeString(dir.resolve("midaza.properties"), ".options=--set place=Default\n");
    Files.writeString(dir.resolve("comp/other.properties"), ".options=--set place=Other\n");
    assertTrue(JarRun.run(dir, "exit\n", "--path", "comp", "--start", "type=demo.Greeter").out.contains("init null null Default"));
    // "--props other" finds comp/other.properties through --path, even though --props comes first,
    // and ".properties" is added to the name.
    JarRun run = JarRun.run(dir, "exit\n", "--props", "other", "--path", "comp", "--start", "type=demo.Greeter");
    assertTrue(run.out.contains("init null null Other"), run.toString());
    // "--props -" means no properties file is read, so place stays null.
    run = JarRun.run(dir, "exit\n", "--props", "-", "--path", "comp", "--start", "type=demo.Greeter");
    assertTrue(run.out.contains("init null null null"), run.toString());
    // A missing properties file ends the run with code 1 and names the file with ".properties"
    // added.
    run = JarRun.run(dir, null, "--props", "missing", "--path", "comp", "--start", "type=demo.Greeter");
    assertEquals(1, run.code);
    assertTrue(run.out.contains("Properties file not found: missing.properties"), run.toString());
  }

  @Test
  void parentAndLocalPackagesChooseTheLoader() throws Exception {
    // Compiles a second Greeter into org.midaza.demo, next to demo.Greeter in "comp".
    JarRun.compile(dir.resolve("comp"), JarRun.GREETER.replace("package demo;", "package org.midaza.demo;"));
    Files.writeString(dir.resolve("parent.properties"), ".parentPackages=demo\n");
    Files.writeString(dir.resolve("local.properties"), ".localPackages=org.midaza.demo\n");
    JarRun run = JarRun.run(dir, "exit\n", "--path", "comp", "--props", "parent.properties", "--start", "type=demo.Greeter");
    // With demo listed in .parentPackages, demo.Greeter is not found, although it is in "comp".
    assertTrue(run.out.contains("Class not found: demo.Greeter"), run.toString());
    run = JarRun.run(dir, "exit\n", "--path", "comp", "--start", "type=org.midaza.demo.Greeter");
    // By default a class under org.midaza is not found in "comp".
    assertTrue(run.out.contains("Class not found: org.midaza.demo.Greeter"), run.toString());
    run = JarRun.run(dir, "exit\n", "--path", "comp", "--props", "local.properties", "--start", "type=org.midaza.demo.Greeter");
    // Listing org.midaza.demo in .localPackages lets it load from "comp"; "started null" appears
    // because no name is set.
    assertTrue(run.out.contains("started null"), run.toString());
  }
}
