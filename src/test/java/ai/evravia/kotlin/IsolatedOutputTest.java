/*
 * Runs a real Maven build as a child process on a fresh copy of the fixture reactor, with this
 * project's target/classes passed as maven.ext.class.path. fixture() must run first, because mvn()
 * starts Maven in the copied folder. Each test then checks where the compiled classes landed under
 * the staging folder named by evravia.kotlin.staging. It also checks the modules.json that the
 * build leaves in the temp folder, which manifest() parses into a map keyed by each module's
 * "key".
 */
package ai.evravia.kotlin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the real mvn on a copy of the fixture reactor, with the extension loaded from target/classes. */
class IsolatedOutputTest {
   @TempDir
   Path temp;

   @Test
   void buildsEveryModuleIntoStagingAndWritesTheManifest() throws Exception {
      Path reactor = fixture();
      assertEquals(0, mvn(reactor, "-Devravia.kotlin.staging=" + temp.resolve("staging"), "test-compile").exit());

      // The Kotlin module is expected in staging/1 and the Java module in staging/2, each with
      // classes and test-classes beside each other.
      assertTrue(Files.isRegularFile(temp.resolve("staging/1/classes/fixture/Greeting.class")));
      assertTrue(Files.isRegularFile(temp.resolve("staging/2/classes/fixture/App.class")));
      assertTrue(Files.isRegularFile(temp.resolve("staging/2/test-classes/fixture/AppCheck.class")));
      try (Stream<Path> files = Files.walk(reactor)) {
         // Any path named target or explicit-classes inside the reactor fails the test; comparing
         // against an empty list puts the offending paths in the failure message.
         assertEquals(List.of(), files.filter(file -> Arrays.asList("target", "explicit-classes").contains(file.getFileName().toString())).collect(Collectors.toList()));
      }

      Map<String, Map<String, Object>> modules = manifest();
      // Only the kotlin module counts as having Kotlin; the parent and the Java module both report
      // false.
      assertEquals(List.of(false, true, false), Stream.of("parent", "kotlin", "java").map(name -> modules.get("fixture:" + name + ":1.0").get("hasKotlin")).collect(Collectors.toList()));
      // Both Kotlin goals are listed in execution order, each with its own status.
      assertEquals(List.of(Map.of("execution", "compile:compile", "status", "success"), Map.of("execution", "test-compile:test-compile", "status", "success")), modules.get("fixture:kotlin:1.0").get("kotlinGoals"));
      // The Java module's recorded output is its staging folder, not a target folder inside the
      // reactor.
      assertEquals(temp.resolve("staging/2/classes").toString(), modules.get("fixture:java:1.0").get("output"));
      // The manifest records the Java module's dependency on the Kotlin module by the same key
      // format.
      assertTrue(((List<?>)modules.get("fixture:java:1.0").get("dependencies")).stream().anyMatch(dependency -> "fixture:kotlin:1.0".equals(((Map<?, ?>)dependency).get("key"))));
   }

   @Test
   void refusesAMissingStagingFolderAndRecordsAFailedKotlinCompile() throws Exception {
      Path reactor = fixture();
      Run missing = mvn(reactor, "test-compile");
      assertNotEquals(0, missing.exit());
      assertTrue(missing.output().contains("Missing Kotlin staging directory"), missing.output());

      // The declared return type Int does not match the string, so the Kotlin main compile fails.
      Files.writeString(reactor.resolve("kotlin/src/main/kotlin/Greeting.kt"), "package fixture\n\nclass Greeting { fun text(): Int = \"not a number\" }\n");
      assertNotEquals(0, mvn(reactor, "-Devravia.kotlin.staging=" + temp.resolve("staging"), "test-compile").exit());
      // The manifest is still written after a failed build: the failed compile is marked failed
      // and the later test-compile is marked skipped.
      assertEquals(List.of(Map.of("execution", "compile:compile", "status", "failed"), Map.of("execution", "test-compile:test-compile", "status", "skipped")), manifest().get("fixture:kotlin:1.0").get("kotlinGoals"));
   }

   private Path fixture() throws IOException {
      // Relative, so resolved against the JVM's working directory.
      Path source = Paths.get("src/test/resources/reactor");
      Path reactor = temp.resolve("reactor");
      try (Stream<Path> files = Files.walk(source)) {
         // Files.walk yields the root first and each directory before its contents. The root
         // relativizes to "", so the reactor folder itself is created first, and each later copy
         // has its parent in place.
         for (Path file : files.collect(Collectors.toList())) {
            Files.copy(file, reactor.resolve(source.relativize(file).toString()));
         }
      }
      return reactor;
   }

   private Map<String, Map<String, Object>> manifest() throws IOException {
      List<Map<String, Object>> modules = new Gson().fromJson(Files.readString(temp.resolve("modules.json")), List.class);
      // Collectors.toMap throws if two modules share a key.
      return modules.stream().collect(Collectors.toMap(module -> (String)module.get("key"), module -> module));
   }

   private static Run mvn(Path reactor, String... arguments) throws Exception {
      // -B runs Maven in batch mode, so it never waits for input.
      List<String> command = new ArrayList<>(List.of("mvn", "-B", "-Dmaven.ext.class.path=" + new File("target/classes").getAbsolutePath()));
      command.addAll(Arrays.asList(arguments));
      // Merging stderr into stdout leaves one stream to drain. Reading it fully before waitFor
      // keeps a full pipe from stalling the child.
      Process process = new ProcessBuilder(command).directory(reactor.toFile()).redirectErrorStream(true).start();
      String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      return new Run(process.waitFor(), output);
   }

   private record Run(int exit, String output) {
   }
}
