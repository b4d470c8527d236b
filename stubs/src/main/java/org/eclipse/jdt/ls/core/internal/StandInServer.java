// Stand-in for the Eclipse JDT language server, which no registry reached here serves. Its main
// starts Equinox on a real Eclipse workspace with the bundles on its class path and those it is
// given, and runs this application: it reads requests from standard input, one a line, and prints
// one line for each.
//   import <folder>                      opens the Java project in that folder
//   <command id> <JSON array of args>    runs the delegate command handler for that id
package org.eclipse.jdt.ls.core.internal;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

public final class StandInServer implements IApplication {
   /** Arguments: the workspace folder, then further bundles (a jar or a folder) to install. */
   public static void main(String[] args) throws Exception {
      File framework = new File(EclipseStarter.class.getProtectionDomain().getCodeSource().getLocation().toURI());
      List<String> paths = new ArrayList<>(Arrays.asList(System.getProperty("java.class.path").split(File.pathSeparator)));
      paths.addAll(Arrays.asList(args).subList(1, args.length));
      List<String> bundles = new ArrayList<>();
      for (String path : paths) {
         File bundle = new File(path).getAbsoluteFile();
         if (!bundle.equals(framework)) {
            String name = bundle.getName();
            bundles.add("reference:" + bundle.toURI() + (name.startsWith("org.apache.felix.scr") ? "@2:start" : name.startsWith("org.eclipse.core.runtime-") ? "@start" : ""));
         }
      }
      Map<String, String> properties = new HashMap<>();
      properties.put("osgi.configuration.area", Files.createTempDirectory("jdt-ls-configuration").toUri().toString());
      properties.put("osgi.instance.area", new File(args[0]).getAbsoluteFile().toURI().toString());
      properties.put("eclipse.application", "org.eclipse.jdt.ls.core.standin");
      properties.put("osgi.bundles", String.join(",", bundles));
      EclipseStarter.setInitialProperties(properties);
      EclipseStarter.run(new String[0], null);
   }

   public Object start(IApplicationContext context) throws Exception {
      IWorkspace workspace = ResourcesPlugin.getWorkspace();
      BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
      // Requests here are plain text lines, unlike the Eclipse JDT language server, which speaks
      // the Language Server Protocol over JSON-RPC.
      for (String line; (line = input.readLine()) != null;) {
         String[] request = line.trim().split(" ", 2);
         if (!request[0].isEmpty()) {
            try {
               System.out.println("import".equals(request[0]) ? open(workspace, new File(request[1])) : execute(request[0], request.length > 1 ? request[1] : "[]"));
            } catch (Exception exception) {
               // Failures come back as their message on one line, not as error responses.
               System.out.println(exception.getMessage());
            }
         }
      }
      // Lets the running and scheduled jobs, the handlers' own among them, finish before exiting.
      for (Job[] jobs; (jobs = Arrays.stream(Job.getJobManager().find(null)).filter(job -> !job.isSystem()).toArray(Job[]::new)).length > 0;) {
         jobs[0].join();
      }
      workspace.save(true, null);
      return IApplication.EXIT_OK;
   }

   private static String open(IWorkspace workspace, File folder) throws Exception {
      IProjectDescription description = workspace.loadProjectDescription(Path.fromOSString(new File(folder, ".project").getAbsolutePath()));
      description.setLocationURI(folder.getAbsoluteFile().toURI());
      IProject project = workspace.getRoot().getProject(description.getName());
      if (!project.exists()) {
         project.create(description, null);
      }
      project.open(null);
      return "imported " + project.getName();
   }

   /** Finds the handler for the command through the extension registry, as the server does. */
   private static Object execute(String command, String arguments) throws Exception {
      for (IConfigurationElement handler : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.jdt.ls.core.delegateCommandHandler")) {
         for (IConfigurationElement id : handler.getChildren("command")) {
            if (command.equals(id.getAttribute("id"))) {
               List<Object> parsed = new Gson().fromJson(arguments, List.class);
               return ((IDelegateCommandHandler)handler.createExecutableExtension("class")).executeCommand(command, parsed, new NullProgressMonitor());
            }
         }
      }
      return "No delegate command handler for " + command;
   }

   public void stop() {
   }
}
