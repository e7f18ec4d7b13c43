/*
 * Integration tests that put module files next to a copy of the runtime jar in "m" and start that
 * copy with "-jar m/midaza-1.0.0.jar". module() writes a jar holding only module.properties.
 * start() puts the given JVM options first and runs Greeter from "comp" with console input "exit".
 * The tests check requires and conflict messages, version comparison, the libExtDir and zip
 * sources of classes, and the program name taken from the main module and package.
 */
package org.midaza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Module files beside the runtime jar: requires and conflict checks, libExtDir, the main module and
 * package, and zip modules.
 */
class ModulesIT {

  @TempDir
  Path dir;

  @BeforeEach
  void moduleFolder() throws Exception {
    Files.createDirectories(dir.resolve("m"));
    Files.copy(JarRun.JAR, dir.resolve("m/midaza-1.0.0.jar"));
    JarRun.compile(dir.resolve("comp"), JarRun.GREETER);
  }

  private void module(String name, String properties) throws Exception {
    JarRun.jar(dir.resolve(name), null, "module.properties", properties);
  }

  /**
   * JVM options go first so that JarRun.start passes each "-D" option to java before -jar.
   */
  private JarRun start(String... jvmOptions) throws Exception {
    String[] args = { "-jar", "m/midaza-1.0.0.jar", "--path", "comp", "--start", "type=demo.Greeter", "name=Ann" };
    String[] all = new String[jvmOptions.length + args.length];
    System.arraycopy(jvmOptions, 0, all, 0, jvmOptions.length);
    System.arraycopy(args, 0, all, jvmOptions.length, args.length);
    return JarRun.run(dir, "exit\n", all);
  }

  @Test
  void requiresAndConflictAreReportedAndTheRunGoesOn() throws Exception {
    module("m/other-2.1.jar", "x=1\n");
    // A plain requirement is met by a higher version: other-2.1 satisfies other-2.0, so no "Module
    // '" message appears.
    module("m/needs-1.0.jar", "module.requires=other-2.0\n");
    JarRun run = start();
    assertTrue(run.out.contains("started Ann") && !run.out.contains("Module '"), run.toString());
    // "{lt}other-2.0" is not met by other-2.1, so the message is printed but Ann still starts.
    module("m/needs-1.0.jar", "module.requires={lt}other-2.0\n");
    run = start();
    assertTrue(run.out.contains("Module 'needs-1.0.jar' requires module 'other-2.0'") && run.out.contains("started Ann"), run.toString());
    module("m/needs-1.0.jar", "module.conflict=other-2.1\n");
    assertTrue(start().out.contains("Module 'needs-1.0.jar' conflicts with module 'other-2.1.jar'"));
  }

  @Test
  void versionRules() throws Exception {
    // other module file, requirement, whether it is met
    String[][] cases = { { "other-2.1", "{le}other-2.1", "met" }, { "other-2.1", "{eq}other-2.1", "met" },
        { "other-2.1", "{gt}other-2.1", "not" }, { "other-2.1", "{ge}other-2.2", "not" }, { "other-1.10", "other-1.9", "met" },
        { "other-1", "other-1.0", "not" }, { "other-1.0", "{gt}other-1", "met" } };
    // Each case writes the other module, rewrites needs-1.0.jar, and deletes the other module
    // afterwards; for example other-1.10 meets other-1.9, since 10 is greater than 9, while
    // other-1 does not meet other-1.0.
    for (String[] c : cases) {
      module("m/" + c[0] + ".jar", "x=1\n");
      module("m/needs-1.0.jar", "module.requires=" + c[1] + "\n");
      JarRun run = start();
      assertEquals("not".equals(c[2]), run.out.contains("requires module"), c[0] + " " + c[1] + ": " + run);
      Files.delete(dir.resolve("m/" + c[0] + ".jar"));
    }
  }

  @Test
  void libExtDirModulesAreOnThePathUnlessTheCheckFails() throws Exception {
    JarRun.jar(dir.resolve("x/greet-1.0.jar"), dir.resolve("comp"));
    // Deleting the class from "comp" leaves the jar in x as its only source.
    Files.delete(dir.resolve("comp/demo/Greeter.class"));
    assertTrue(start("-D.libExtDir=x").out.contains("started Ann"));
    // Once a requirement fails, the libExtDir jars are no longer on the path, so the class is not
    // found.
    module("m/needs-1.0.jar", "module.requires=absent-1.0\n");
    JarRun run = start("-D.libExtDir=x");
    assertTrue(run.out.contains("Class not found: demo.Greeter"), run.toString());
  }

  @Test
  void mainModuleAndPackageNameTheProgram() throws Exception {
    module("m/app-2.0.jar", ".programName=App\n.version=2.0\n.copyright=Someone\n");
    assertTrue(JarRun.run(dir, null, "-D.mainModule=app-*", "-jar", "m/midaza-1.0.0.jar", "--help").out.startsWith("App 2.0, Someone"));
    Files.writeString(dir.resolve("m/app-2.1.pkg"), ".version=2.1\n");
    JarRun run = JarRun.run(dir, null, "-D.mainModule=app-*", "-D.mainPackage=app-*", "-jar", "m/midaza-1.0.0.jar", "--help");
    assertTrue(run.out.startsWith("App 2.1, Someone"), run.toString());
  }

  @Test
  void jarsInsideAZipModuleAreOnThePath() throws Exception {
    // The inner jar sits at lib/greet.jar inside the zip, and it becomes the class's only source
    // once the class is deleted from "comp".
    JarRun.jar(dir.resolve("z/lib/greet.jar"), dir.resolve("comp"));
    JarRun.jar(dir.resolve("m/pack-1.0.zip"), dir.resolve("z"));
    Files.delete(dir.resolve("comp/demo/Greeter.class"));
    JarRun run = start();
    assertTrue(run.out.contains("started Ann"), run.toString());
    assertFalse(run.out.contains("Error"), run.toString());
  }
}
