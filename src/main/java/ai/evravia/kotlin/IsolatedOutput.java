/*
 * Moves the build, class and test-class directories of every project in the session under a
 * numbered subdirectory of the staging directory named by the user property
 * evravia.kotlin.staging. It also points kotlin-maven-plugin at those directories with incremental
 * compilation off, and removes output-directory overrides from maven-compiler-plugin. During
 * afterProjectsRead it records each project's Kotlin compile and test-compile executions and
 * whether its tree holds .kt files, then wraps the request's execution listener so mojo events
 * update those statuses. afterSessionEnd reads that state and writes it, with each project's
 * artifacts, as JSON to modules.json beside the staging directory; if staging was never set,
 * nothing is written.
 */
package ai.evravia.kotlin;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.maven.AbstractMavenLifecycleParticipant;
import org.apache.maven.MavenExecutionException;
import org.apache.maven.artifact.Artifact;
import org.apache.maven.execution.ExecutionEvent;
import org.apache.maven.execution.ExecutionListener;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.model.Plugin;
import org.apache.maven.model.PluginExecution;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.util.xml.Xpp3Dom;

public final class IsolatedOutput extends AbstractMavenLifecycleParticipant {
   /**
    * Insertion-ordered, so modules.json lists projects in session order; the value is the
    * redirected classes directory.
    */
   private final Map<MavenProject, File> outputs = new LinkedHashMap<>();
   /**
    * Set only after the staging property is found; while it is null, afterSessionEnd does nothing.
    */
   private File staging;
   /**
    * Per project, maps "executionId:goal" to "skipped", "success" or "failed"; the listener proxy
    * overwrites these entries while the build runs.
    */
   private final Map<MavenProject, Map<String, String>> kotlin = new LinkedHashMap<>();
   private final Set<MavenProject> sources = new HashSet<>();

   public void afterProjectsRead(MavenSession session) throws MavenExecutionException {
      String staged = session.getUserProperties().getProperty("evravia.kotlin.staging");
      if (staged == null) {
         // Fails the session before any project is touched, leaving staging null.
         throw new MavenExecutionException("Missing Kotlin staging directory", (File)null);
      } else {
         this.staging = new File(staged);
         int index = 0;

         for(MavenProject project : session.getProjects()) {
            // Numbering follows session order; the third project, for example, gets staging/2,
            // staging/2/classes and staging/2/test-classes.
            File root = new File(this.staging, Integer.toString(index++));
            File output = new File(root, "classes");
            File test = new File(root, "test-classes");
            project.getBuild().setDirectory(root.getAbsolutePath());
            project.getBuild().setOutputDirectory(output.getAbsolutePath());
            project.getBuild().setTestOutputDirectory(test.getAbsolutePath());

            for(Plugin plugin : project.getBuildPlugins()) {
               // Only the artifact id is compared here, while the goal bookkeeping below uses
               // isKotlin, which also requires the org.jetbrains.kotlin group id.
               if ("kotlin-maven-plugin".equals(plugin.getArtifactId())) {
                  // Both the plugin-level configuration and each execution's configuration are
                  // replaced, so every level names the same staged paths.
                  plugin.setConfiguration(redirect(plugin.getConfiguration(), root, output, test));

                  for(PluginExecution execution : plugin.getExecutions()) {
                     execution.setConfiguration(redirect(execution.getConfiguration(), root, output, test));
                  }
               } else if ("maven-compiler-plugin".equals(plugin.getArtifactId())) {
                  // With outputDirectory and testOutputDirectory removed, the compiler plugin
                  // falls back to its defaults, the build directories set just above.
                  plugin.setConfiguration(compiler(plugin.getConfiguration()));

                  for(PluginExecution execution : plugin.getExecutions()) {
                     execution.setConfiguration(compiler(execution.getConfiguration()));
                  }
               }
            }

            this.outputs.put(project, output);
            Map<String, String> goals = new LinkedHashMap<>();

            for(Plugin plugin : project.getBuildPlugins()) {
               if (isKotlin(plugin)) {
                  for(PluginExecution execution : plugin.getExecutions()) {
                     // Executions bound to phase none are left out; each remaining compile or
                     // test-compile goal is seeded as skipped, so a goal that never reports an
                     // event still appears as skipped.
                     if (!"none".equals(execution.getPhase())) {
                        for(String goal : execution.getGoals()) {
                           if ("compile".equals(goal) || "test-compile".equals(goal)) {
                              goals.put(execution.getId() + ":" + goal, "skipped");
                           }
                        }
                     }
                  }
               }
            }

            this.kotlin.put(project, goals);
            // Searches from the project's own base directory; directories of other modules are not
            // counted.
            if (hasKotlin(project.getBasedir().toPath(), project.getBasedir().toPath(), session.getProjects())) {
               this.sources.add(project);
            }
         }

         // Wrap the existing listener to record the outcome of each Kotlin compile goal, then forward the call.
         ExecutionListener delegate = session.getRequest().getExecutionListener();
         // Every ExecutionListener method goes through this handler; only calls whose single
         // argument is an ExecutionEvent are inspected before forwarding.
         session.getRequest().setExecutionListener((ExecutionListener)Proxy.newProxyInstance(ExecutionListener.class.getClassLoader(), new Class[]{ExecutionListener.class}, (proxy, method, args) -> {
            if (args != null && args.length == 1 && args[0] instanceof ExecutionEvent) {
               ExecutionEvent event = (ExecutionEvent)args[0];
               if (Arrays.asList("mojoStarted", "mojoSucceeded", "mojoFailed", "mojoSkipped").contains(method.getName()) && event.getMojoExecution() != null && isKotlin(event.getMojoExecution().getPlugin())) {
                  String goal = event.getMojoExecution().getGoal();
                  if ("compile".equals(goal) || "test-compile".equals(goal)) {
                     // mojoStarted and mojoSkipped both record skipped; a started goal is
                     // overwritten later by its succeeded or failed event.
                     String status = method.getName().equals("mojoSucceeded") ? "success" : (method.getName().equals("mojoFailed") ? "failed" : "skipped");
                     Map<String, String> goals = this.kotlin.get(event.getProject());
                     // Events from projects not registered above have no map and are ignored.
                     if (goals != null) {
                        // Keys use the same "executionId:goal" form as the seeding, so a seeded
                        // entry is overwritten; an execution that was not seeded adds a new entry.
                        goals.put(event.getMojoExecution().getExecutionId() + ":" + goal, status);
                     }
                  }
               }
            }

            // Without an original listener, every call returns null after recording.
            if (delegate == null) {
               return null;
            } else {
               try {
                  return method.invoke(delegate, args);
               } catch (InvocationTargetException exception) {
                  // Unwraps the reflection wrapper so the caller sees the exception the original
                  // listener threw.
                  throw exception.getCause();
               }
            }
         }));
      }
   }

   private static boolean isKotlin(Plugin plugin) {
      return "org.jetbrains.kotlin".equals(plugin.getGroupId()) && "kotlin-maven-plugin".equals(plugin.getArtifactId());
   }

   // Looks for .kt files below root, skipping build/VCS folders and the directories of other modules.
   private static boolean hasKotlin(Path root, Path path, List<MavenProject> projects) throws MavenExecutionException {
      // The root is exempt because it is a project base directory itself and would otherwise stop
      // the search at once.
      if (!path.equals(root)) {
         String name = path.getFileName().toString();
         // These directory names are skipped at any depth below the root.
         if (Arrays.asList("target", "build", "out", "bin", ".git", "node_modules", ".evravia").contains(name)) {
            return false;
         }

         for(MavenProject project : projects) {
            // A nested module's directory ends the search there, so a parent project does not
            // count its child modules' .kt files.
            if (project.getBasedir().toPath().equals(path)) {
               return false;
            }
         }
      }

      // Symbolic links are not followed; anything that is not a real directory yields false.
      if (!Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
         return false;
      } else {
         try (DirectoryStream<Path> children = Files.newDirectoryStream(path)) {
            for(Path child : children) {
               // Parsed as (regular file ending in .kt) || recursion; the recursion also runs on
               // plain files, which return false at the directory check, and the loop stops at the
               // first match.
               if (Files.isRegularFile(child, LinkOption.NOFOLLOW_LINKS) && child.toString().endsWith(".kt") || hasKotlin(root, child, projects)) {
                  return true;
               }
            }

            return false;
         } catch (IOException exception) {
            // An I/O error at any depth aborts the session with this exception.
            throw new MavenExecutionException("Cannot inspect Kotlin sources", exception);
         }
      }
   }

   public void afterSessionEnd(MavenSession session) throws MavenExecutionException {
      if (this.staging != null) {
         List<String> modules = new ArrayList<>();

         for(Map.Entry<MavenProject, File> module : this.outputs.entrySet()) {
            MavenProject project = module.getKey();
            File output = module.getValue();
            List<String> dependencies = new ArrayList<>();

            // A null scope is written as compile; a null type or classifier becomes a JSON null
            // through quote.
            for(Artifact dependency : project.getArtifacts()) {
               dependencies.add("{\"key\":" + quote(dependency.getGroupId() + ":" + dependency.getArtifactId() + ":" + dependency.getVersion()) + ",\"scope\":" + quote(dependency.getScope() == null ? "compile" : dependency.getScope()) + ",\"optional\":" + dependency.isOptional() + ",\"type\":" + quote(dependency.getType()) + ",\"classifier\":" + quote(dependency.getClassifier()) + "}");
            }

            List<String> goals = new ArrayList<>();

            // Never null here, because outputs and kotlin gain the same project in the same loop
            // iteration.
            for(Map.Entry<String, String> goal : this.kotlin.get(project).entrySet()) {
               goals.add("{\"execution\":" + quote(goal.getKey()) + ",\"status\":" + quote(goal.getValue()) + "}");
            }

            modules.add("{\"key\":" + quote(project.getGroupId() + ":" + project.getArtifactId() + ":" + project.getVersion()) + ",\"projectUri\":" + quote(project.getBasedir().toURI().toString()) + ",\"output\":" + quote(output.getAbsolutePath()) + ",\"testOutput\":" + quote(project.getBuild().getTestOutputDirectory()) + ",\"hasKotlin\":" + this.sources.contains(project) + ",\"kotlinGoals\":[" + String.join(",", goals) + "]" + ",\"dependencies\":[" + String.join(",", dependencies) + "]}");
         }

         try {
            // Creating the staging directory also creates its parent, which is where modules.json
            // goes.
            Files.createDirectories(this.staging.toPath());
            // Files.write with no options creates or truncates the file, so each session replaces
            // the previous manifest.
            Files.write(new File(this.staging.getParentFile(), "modules.json").toPath(), ("[" + String.join(",", modules) + "]").getBytes(StandardCharsets.UTF_8));
         } catch (IOException exception) {
            throw new MavenExecutionException("Cannot write Kotlin module manifest", exception);
         }
      }
   }

   private static Xpp3Dom config(Object value) {
      // Builds a new Xpp3Dom from an existing one; null or any other type starts from an empty
      // configuration element.
      return value instanceof Xpp3Dom ? new Xpp3Dom((Xpp3Dom)value) : new Xpp3Dom("configuration");
   }

   private static void set(Xpp3Dom root, String name, File value) {
      // Only the first child with this name is updated; if there is none, a new one is appended.
      Xpp3Dom child = root.getChild(name);
      if (child == null) {
         child = new Xpp3Dom(name);
         root.addChild(child);
      }

      child.setValue(value.getAbsolutePath());
   }

   /**
    * Sets output, testOutput, incrementalCachesRoot (root/kotlin-ic) and myIncremental=false,
    * adding any element that is missing.
    */
   private static Xpp3Dom redirect(Object value, File root, File output, File test) {
      Xpp3Dom configuration = config(value);
      set(configuration, "output", output);
      set(configuration, "testOutput", test);
      set(configuration, "incrementalCachesRoot", new File(root, "kotlin-ic"));
      Xpp3Dom incremental = configuration.getChild("myIncremental");
      if (incremental == null) {
         incremental = new Xpp3Dom("myIncremental");
         configuration.addChild(incremental);
      }

      incremental.setValue("false");
      return configuration;
   }

   private static Xpp3Dom compiler(Object value) {
      Xpp3Dom configuration = config(value);

      // Walks backwards so removing a child does not shift the indexes still to be visited;
      // duplicate entries are all removed.
      for(int index = configuration.getChildCount() - 1; index >= 0; --index) {
         String name = configuration.getChild(index).getName();
         if ("outputDirectory".equals(name) || "testOutputDirectory".equals(name)) {
            configuration.removeChild(index);
         }
      }

      return configuration;
   }

   private static String quote(String value) {
      // A null becomes the bare JSON literal null rather than a quoted string.
      if (value == null) {
         return "null";
      } else {
         StringBuilder out = new StringBuilder("\"");

         for(char character : value.toCharArray()) {
            if (character != '\\' && character != '"') {
               if (character < ' ') {
                  out.append(String.format("\\u%04x", (int)character));
               } else {
                  out.append(character);
               }
            } else {
               out.append('\\').append(character);
            }
         }

         return out.append('"').toString();
      }
   }
}
