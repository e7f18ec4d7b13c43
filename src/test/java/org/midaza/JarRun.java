package org.midaza;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

/**
 * Starts the built jar as a user does, in a child process, with classes and jars made here.
 */
class JarRun {

  static final Path JAR = Paths.get("target/midaza-1.0.0.jar").toAbsolutePath();

  /** A component that prints what it reads and hears. */
  static final String GREETER = "package demo;\n"
      + "public class Greeter implements org.midaza.Component, org.midaza.RuntimeEvents {\n"
      + "  private String name;\n"
      + "  public void init(org.midaza.Context c) {\n"
      + "    name = c.getProperty(\"name\", this);\n"
      + "    System.out.println(\"init \" + name + \" \" + c.getProperty(\"greeting\", this) + \" \" + c.getProperty(\"place\", this));\n"
      + "  }\n"
      + "  public void runtimeStarted() { System.out.println(\"started \" + name); }\n"
      + "  public void runtimeStopping() { System.out.println(\"stopping \" + name); }\n"
      + "}\n";

  int code;
  String out;
  String err;

  /** Compiles the sources into dir against the runtime's classes. */
  static Path compile(Path dir, String... sources) throws IOException {
    ArrayList<String> args = new ArrayList<String>(Arrays.asList("-cp", "target/classes", "-d", dir.toString()));
    Path src = Files.createTempDirectory("src");
    for (String source : sources) {
      String pkg = source.substring(8, source.indexOf(';'));
      String name = source.replaceAll("(?s).*?public class (\\w+).*", "$1");
      Path file = src.resolve(pkg.replace('.', '/') + "/" + name + ".java");
      Files.createDirectories(file.getParent());
      Files.writeString(file, source);
      args.add(file.toString());
    }
    assertTrue(ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) == 0);
    return dir;
  }

  /** Writes a jar or zip holding the files of dir (may be null) and the given name, text pairs. */
  static Path jar(Path file, Path dir, String... entries) throws IOException {
    Files.createDirectories(file.getParent());
    try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(file))) {
      if (dir != null) {
        for (Path p : (Iterable<Path>) Files.walk(dir).filter(Files::isRegularFile)::iterator) {
          jar.putNextEntry(new ZipEntry(dir.relativize(p).toString().replace(File.separatorChar, '/')));
          jar.write(Files.readAllBytes(p));
        }
      }
      for (int i = 0; i < entries.length; i += 2) {
        jar.putNextEntry(new ZipEntry(entries[i]));
        jar.write(entries[i + 1].getBytes("UTF-8"));
      }
    }
    return file;
  }

  /** Starts the launcher: "-D" options go to the JVM, "-jar FILE" names another runtime jar. */
  static Process start(Path dir, String input, String... args) throws IOException {
    ArrayList<String> cmd = new ArrayList<String>(Arrays.asList("java"));
    ArrayList<String> options = new ArrayList<String>();
    String jar = JAR.toString();
    for (int i = 0; i < args.length; i++) {
      if (args[i].startsWith("-D")) {
        cmd.add(args[i]);
      } else if ("-jar".equals(args[i])) {
        jar = args[++i];
      } else {
        options.add(args[i]);
      }
    }
    cmd.add("-jar");
    cmd.add(jar);
    cmd.addAll(options);
    ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile());
    pb.redirectOutput(dir.resolve("stdout.txt").toFile()).redirectError(dir.resolve("stderr.txt").toFile());
    Process process = pb.start();
    try (OutputStream in = process.getOutputStream()) {
      if (input != null) {
        in.write(input.getBytes("UTF-8"));
      }
    } catch (IOException e) {
      // the process may have ended already
    }
    return process;
  }

  /** Runs the launcher to its end. */
  static JarRun run(Path dir, String input, String... args) throws Exception {
    Process process = start(dir, input, args);
    assertTrue(process.waitFor(60, TimeUnit.SECONDS), "the launcher did not end");
    JarRun run = new JarRun();
    run.code = process.exitValue();
    run.out = Files.readString(dir.resolve("stdout.txt"));
    run.err = Files.readString(dir.resolve("stderr.txt"));
    assertTrue(!run.out.contains("\tat ") && !run.err.contains("\tat "), "stack trace: " + run.out + run.err);
    return run;
  }

  /** Waits until the running launcher has printed text. */
  static void await(Path dir, String text) throws Exception {
    for (int i = 0; i < 300 && !Files.readString(dir.resolve("stdout.txt")).contains(text); i++) {
      Thread.sleep(100);
    }
    assertTrue(Files.readString(dir.resolve("stdout.txt")).contains(text), "no " + text);
  }

  /** Sends SIGHUP to a process. */
  static void hangUp(Process process) throws Exception {
    new ProcessBuilder("kill", "-HUP", Long.toString(process.pid())).start().waitFor();
  }

  @Override
  public String toString() {
    return "exit " + code + "\n" + out + err;
  }
}
