/*
 * Integration tests that compile a demo launcher extension and event handler together with the
 * Greeter component, pack them into jars, and run the built launcher in a child process through
 * JarRun. Before each test, compile() builds all three classes into "comp" under a fresh temporary
 * folder. Each test then packs "comp" into a jar with a registration entry and runs the launcher
 * twice: once with console input "exit" to check option handling, and once with --help to check
 * the help text.
 */
package org.midaza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Launcher extensions taking their own options and help lines, and the launcher event handler.
 */
class ExtensionsIT {

  /**
   * Source of an extension that takes "--hello <name>" by logging a greeting and returning the
   * index just past the value; for any other option it returns -1.
   */
  static final String EXT = "package demo;\n"
      + "public class Ext implements org.midaza.LauncherExtension {\n"
      + "  private org.midaza.core.LogImpl log;\n"
      + "  public void init(org.midaza.core.LogImpl log) { this.log = log; }\n"
      + "  public String[] getHelpText() { return new String[] { \" --hello <name>  say hello\" }; }\n"
      + "  public int processOption(java.util.ArrayList<String> options, int index) {\n"
      + "    if (!\"--hello\".equals(options.get(index))) { return -1; }\n"
      + "    log.info(\"Hello \" + options.get(index + 1));\n"
      + "    return index + 2;\n"
      + "  }\n"
      + "}\n";

  /**
   * Source of a handler that rewrites " --" to " ++" in each help line, renames --greet to --set
   * at the index given, and appends "--set place=End" when the options end, so Greeter then reads
   * place=End.
   */
  static final String HANDLER = "package demo;\n"
      + "public class Handler implements org.midaza.LauncherEventHandler {\n"
      + "  public void init(org.midaza.core.LogImpl log) { }\n"
      + "  public String[] filterHelpText(String[] text) {\n"
      + "    String[] out = text.clone();\n"
      + "    for (int i = 0; i < out.length; i++) { out[i] = out[i].replace(\" --\", \" ++\"); }\n"
      + "    return out;\n"
      + "  }\n"
      + "  public void filterOption(java.util.ArrayList<String> options, int index) {\n"
      + "    if (\"--greet\".equals(options.get(index))) { options.set(index, \"--set\"); }\n"
      + "  }\n"
      + "  public void endOptions(java.util.ArrayList<String> options) { options.add(\"--set\"); options.add(\"place=End\"); }\n"
      + "}\n";

  @TempDir
  Path dir;

  @BeforeEach
  void compile() throws Exception {
    // Only "comp" is compiled here; each test packs it into its own jar with its own registration
    // file.
    JarRun.compile(dir.resolve("comp"), JarRun.GREETER, EXT, HANDLER);
  }

  @Test
  void extensionFromLauncherextConfigTakesItsOptionAndHelp() throws Exception {
    // The key ".launcherExt" in launcherext.config inside the jar named by --path names the
    // extension class.
    JarRun.jar(dir.resolve("ext.jar"), dir.resolve("comp"), "launcherext.config", ".launcherExt=demo.Ext\n");
    // The input "exit" ends the console, so the run finishes with code 0 after "--hello Ann" has
    // been taken by the extension.
    JarRun run = JarRun.run(dir, "exit\n", "--path", "ext.jar", "--hello", "Ann", "--start", "type=demo.Greeter");
    assertEquals(0, run.code, run.toString());
    assertTrue(run.out.contains("Hello Ann"), run.toString());
    // With null input the child's stdin is closed at once, and --help is expected to end the run
    // by itself.
    run = JarRun.run(dir, null, "--path", "ext.jar", "--help");
    // The extension's help line is expected directly before the launcher's own --set line.
    assertTrue(run.out.contains("\n --hello <name>  say hello\n --set "), run.toString());
  }

  @Test
  void handlerFromMainModuleFiltersOptionsAndHelp() throws Exception {
    Files.createDirectories(dir.resolve("m"));
    // The runtime jar is copied into "m" so that module files beside it are found;
    // "-D.mainModule=app-*" then selects app-2.0.jar.
    Files.copy(JarRun.JAR, dir.resolve("m/midaza-1.0.0.jar"));
    JarRun.jar(dir.resolve("m/app-2.0.jar"), dir.resolve("comp"), "module.properties",
               ".programName=App\n.version=2.0\n.copyright=Someone\n.launcherEventHandler=demo.Handler\n.launcherExt=demo.Ext\n");
    JarRun run = JarRun.run(dir, "exit\n", "-D.mainModule=app-*", "-jar", "m/midaza-1.0.0.jar", "--hello", "Bob", "--greet",
                            "greeting=Hey", "--start", "type=demo.Greeter");
    // "init null Hey End" means no name was set, "--greet greeting=Hey" was turned into a --set,
    // and place came from endOptions.
    assertTrue(run.out.contains("Hello Bob") && run.out.contains("init null Hey End"), run.toString());
    run = JarRun.run(dir, null, "-D.mainModule=app-*", "-jar", "m/midaza-1.0.0.jar", "--help");
    // The extension's line and the --set line both carry "++", while a " --path " line is still
    // expected with its dashes.
    assertTrue(run.out.contains("\n ++hello <name>  say hello\n ++set ") && run.out.contains("\n --path "), run.toString());
  }
}
