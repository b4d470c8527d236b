/*
 * Drives a server process built under stubs/target over a line protocol: one request line on its
 * stdin, one reply line read back from its stdout. Each test first creates Eclipse Java projects
 * in the temp folder, each with just a src and an output entry. It then starts the server with
 * target/classes as an extra bundle and imports some projects. Next it sends
 * evravia.kotlin.replace with a JSON array that holds one array of snapshots, each a projectUri
 * with library paths and test flags. Finally it reads each .classpath back from disk. Replies are
 * either the handler's result or an exception message.
 */
package ai.evravia.kotlin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Runs the stand-in language server of stubs/ with this project's bundle from target/classes. */
class KotlinLibrariesTest {
   /**
    * The entries project() writes, expected unchanged whenever a request is refused.
    */
   private static final List<String> SOURCES = List.of("src src", "output bin");

   @TempDir
   Path temp;
   private Process server;
   /**
    * Auto-flushing, so each request reaches the server as soon as it is printed.
    */
   private PrintStream requests;
   private BufferedReader replies;

   @Test
   void replacesTheLibrariesOfOpenProjects() throws Exception {
      Path a = project("a");
      Path b = project("b");
      start();
      assertEquals("imported a", send("import " + a));
      // Project b is not imported yet, so only a's classpath is rewritten, and the reply is "1".
      assertEquals("1", send("evravia.kotlin.replace [[" + snapshot(a, library("lib1", false), library("lib2", true)) + "," + snapshot(b, library("lib3", false)) + "]]"));
      // Library entries go between the source and output entries in snapshot order. Each is tagged
      // ai.evravia.kotlin=true, and test libraries also get test=true.
      assertEquals(List.of("src src", "lib " + temp.resolve("lib1") + " ai.evravia.kotlin=true", "lib " + temp.resolve("lib2") + " ai.evravia.kotlin=true test=true", "output bin"), entries(a));

      String replacement = "evravia.kotlin.replace [[" + snapshot(a, library("lib3", false)) + "]]";
      // Replacing a's snapshot drops lib1 and lib2 rather than adding to them.
      assertEquals("1", send(replacement));
      assertEquals(List.of("src src", "lib " + temp.resolve("lib3") + " ai.evravia.kotlin=true", "output bin"), entries(a));
      // Sending the same snapshot again changes nothing, so the reply is "0".
      assertEquals("0", send(replacement));
   }

   @Test
   void refusesBadSnapshotsWhole() throws Exception {
      Path a = project("a");
      start();
      send("import " + a);
      String good = snapshot(a, library("lib1", false));
      // One bad snapshot, here a relative path, refuses the whole request, the good snapshot for a
      // included.
      assertEquals("Kotlin library must be a published directory: relative", send("evravia.kotlin.replace [[" + good + ",{\"projectUri\":\"file:/elsewhere/\",\"libraries\":[{\"path\":\"relative\"}]}]]"));
      assertEquals("Kotlin library must be a published directory: " + temp.resolve("missing"), send("evravia.kotlin.replace [[{\"projectUri\":\"" + a.toUri() + "\",\"libraries\":[{\"path\":\"" + temp.resolve("missing") + "\"}]}]]"));
      assertEquals("URI scheme is not \"file\"", send("evravia.kotlin.replace [[{\"projectUri\":\"http://host/a/\",\"libraries\":[]}]]"));
      // Two arguments instead of a single array of snapshots.
      assertEquals("Expected one Kotlin library snapshot", send("evravia.kotlin.replace [[" + good + "],[]]"));
      assertEquals(SOURCES, entries(a));
   }

   @Test
   void addsTheEntriesToAProjectOpenedLater() throws Exception {
      Path a = project("a");
      Path b = project("b");
      start();
      send("import " + a);
      // a's empty snapshot leaves its classpath as it is, and b is not open, so the reply is "0".
      assertEquals("0", send("evravia.kotlin.replace [[" + snapshot(a) + "," + snapshot(b, library("lib1", false)) + "]]"));
      assertEquals("imported b", send("import " + b));
      List<String> expected = List.of("src src", "lib " + temp.resolve("lib1") + " ai.evravia.kotlin=true", "output bin");
      // Entries for a project opened later arrive asynchronously, so this polls up to 100 times at
      // 100 ms, about ten seconds, before asserting.
      for (int tries = 0; tries < 100 && !expected.equals(entries(b)); tries++) {
         Thread.sleep(100);
      }
      assertEquals(expected, entries(b));
   }

   @AfterEach
   void stop() throws Exception {
      if (server != null) {
         // Closing stdin ends the server's read loop; waitFor then lets it finish its jobs and
         // save the workspace.
         requests.close();
         server.waitFor();
      }
   }

   private void start() throws Exception {
      String stubs = new File("stubs/target").getAbsolutePath();
      server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", stubs + "/classes" + File.pathSeparator + stubs + "/bundles/*", "org.eclipse.jdt.ls.core.internal.StandInServer", temp.resolve("workspace").toString(), new File("target/classes").getAbsolutePath()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
      requests = new PrintStream(server.getOutputStream(), true, StandardCharsets.UTF_8);
      replies = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
   }

   private String send(String request) throws Exception {
      requests.println(request);
      // Blocks until the server prints its one reply line, or returns null if it has exited.
      return replies.readLine();
   }

   private Path project(String name) throws Exception {
      Path folder = Files.createDirectories(temp.resolve(name));
      Files.writeString(folder.resolve(".project"), "<projectDescription><name>" + name + "</name><natures><nature>org.eclipse.jdt.core.javanature</nature></natures></projectDescription>");
      Files.writeString(folder.resolve(".classpath"), "<classpath><classpathentry kind=\"src\" path=\"src\"/><classpathentry kind=\"output\" path=\"bin\"/></classpath>");
      return folder;
   }

   private String library(String name, boolean test) throws Exception {
      // The directory is created because the handler refuses library paths that are not existing
      // directories. The JSON is built by concatenation with no escaping.
      return "{\"path\":\"" + Files.createDirectories(temp.resolve(name)) + "\",\"test\":" + test + "}";
   }

   private static String snapshot(Path project, String... libraries) {
      // For an existing directory, toUri ends in a slash.
      return "{\"projectUri\":\"" + project.toUri() + "\",\"libraries\":[" + String.join(",", libraries) + "]}";
   }

   /** The project's .classpath on disk, an entry a line: kind, path and attributes. */
   private static List<String> entries(Path project) throws Exception {
      NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(project.resolve(".classpath").toFile()).getElementsByTagName("classpathentry");
      List<String> entries = new ArrayList<>();
      for (int index = 0; index < nodes.getLength(); index++) {
         Element entry = (Element)nodes.item(index);
         StringBuilder line = new StringBuilder(entry.getAttribute("kind") + " " + entry.getAttribute("path"));
         // getElementsByTagName also finds attribute elements nested below the entry.
         NodeList attributes = entry.getElementsByTagName("attribute");
         for (int next = 0; next < attributes.getLength(); next++) {
            Element attribute = (Element)attributes.item(next);
            line.append(' ').append(attribute.getAttribute("name")).append('=').append(attribute.getAttribute("value"));
         }
         entries.add(line.toString());
      }
      return entries;
   }
}
