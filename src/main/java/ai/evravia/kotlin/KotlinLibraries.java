/*
 * Handles a jdt.ls delegate command that supplies Kotlin output directories per project, and keeps
 * each workspace Java project's raw classpath in line with them. The evravia.kotlin.replace
 * command validates the snapshot, stores it as the desired state, registers one Java element
 * change listener, and reconciles at once. Each later post-change event schedules reconcileJob to
 * run after 200 ms. Reconciling drops library entries that carry the owner marker and appends
 * marked entries for the matching project. Both paths run reconcile while holding LOCK, so they
 * never interleave.
 */
package ai.evravia.kotlin;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.ElementChangedEvent;
import org.eclipse.jdt.core.IAccessRule;
import org.eclipse.jdt.core.IClasspathAttribute;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.ls.core.internal.IDelegateCommandHandler;

public final class KotlinLibraries implements IDelegateCommandHandler {
   /**
    * Classpath attribute name that marks entries managed here; the value must be "true".
    */
   private static final String OWNER = "ai.evravia.kotlin";
   private static final Object LOCK = new Object();
   /**
    * Last accepted snapshot; while it is empty, reconciling only removes marked entries.
    */
   private static List<ProjectLibraries> desired = List.of();
   /**
    * Ensures the element change listener is registered once; read and written only under LOCK.
    */
   private static boolean listening;
   private static final Job reconcileJob = new Job("Kotlin binary libraries") {
      // Takes the same lock as executeCommand; a CoreException's status becomes the job result.
      protected IStatus run(IProgressMonitor monitor) {
         synchronized(LOCK) {
            try {
               reconcile(monitor);
               return Status.OK_STATUS;
            } catch (CoreException exception) {
               return exception.getStatus();
            }
         }
      }
   };

   public Object executeCommand(String command, List<Object> arguments, IProgressMonitor monitor) throws Exception {
      if ("evravia.kotlin.replace".equals(command) && arguments.size() == 1) {
         Gson gson = new Gson();
         // A JSON round trip turns the untyped argument, such as nested maps, into typed objects.
         ProjectLibraries[] next = gson.fromJson(gson.toJson(arguments.get(0)), ProjectLibraries[].class);

         for(ProjectLibraries project : next) {
            // Rejects project URIs that are not file URIs.
            new File(URI.create(project.projectUri));

            for(Library library : project.libraries) {
               // Every library path must be an absolute, existing directory; a failure here throws
               // before desired is replaced, so the previous snapshot stays in force.
               if (!new File(library.path).isAbsolute() || !new File(library.path).isDirectory()) {
                  throw new IllegalArgumentException("Kotlin library must be a published directory: " + library.path);
               }
            }
         }

         synchronized(LOCK) {
            if (monitor.isCanceled()) {
               throw new OperationCanceledException();
            } else {
               desired = List.of(next);
               if (!listening) {
                  // Each post-change event asks reconcileJob to run after 200 ms.
                  JavaCore.addElementChangedListener(event -> reconcileJob.schedule(200L), ElementChangedEvent.POST_CHANGE);
                  listening = true;
               }

               // Returns the number of projects whose classpath was rewritten.
               return reconcile(monitor);
            }
         }
      } else {
         throw new IllegalArgumentException("Expected one Kotlin library snapshot");
      }
   }

   private static File canonical(URI location) {
      // new File(URI) accepts only file URIs; resolving symbolic links and dot segments lets
      // different spellings of one path compare equal.
      File file = new File(location);

      try {
         return file.getCanonicalFile();
      } catch (IOException exception) {
         // Falls back to the absolute path when canonical resolution fails.
         return file.getAbsoluteFile();
      }
   }

   private static int reconcile(IProgressMonitor monitor) throws CoreException {
      int changed = 0;

      for(IJavaProject project : JavaCore.create(ResourcesPlugin.getWorkspace().getRoot()).getJavaProjects()) {
         // Closed or missing projects are skipped and keep their classpath.
         if (project.getProject().isAccessible()) {
            List<IClasspathEntry> entries = new ArrayList<>();
            IClasspathEntry[] raw = project.getRawClasspath();

            // Drop library entries previously added here, identified by their marker attribute.
            for(IClasspathEntry entry : raw) {
               // Only library entries carrying the marker attribute with
               // value "true" are treated as managed.
               boolean managed = entry.getEntryKind() == IClasspathEntry.CPE_LIBRARY && Arrays.stream(entry.getExtraAttributes()).anyMatch(attribute -> OWNER.equals(attribute.getName()) && "true".equals(attribute.getValue()));
               // Unmanaged entries are kept in their original order, ahead of the new managed
               // ones.
               if (!managed) {
                  entries.add(entry);
               }
            }

            URI location = project.getProject().getLocationURI();

            for(ProjectLibraries selected : desired) {
               // Every snapshot entry whose canonical path matches contributes, so duplicates add
               // their libraries twice.
               if (location != null && canonical(location).equals(canonical(URI.create(selected.projectUri)))) {
                  for(Library library : selected.libraries) {
                     List<IClasspathAttribute> attributes = new ArrayList<>();
                     attributes.add(JavaCore.newClasspathAttribute(OWNER, "true"));
                     if (library.test) {
                        attributes.add(JavaCore.newClasspathAttribute(IClasspathAttribute.TEST, "true"));
                     }

                     // Added without a source attachment and not exported; test libraries also
                     // carry the test attribute.
                     entries.add(JavaCore.newLibraryEntry(Path.fromOSString(library.path), null, null, new IAccessRule[0], attributes.toArray(IClasspathAttribute[]::new), false));
                  }
               }
            }

            IClasspathEntry[] next = entries.toArray(IClasspathEntry[]::new);
            // Setting the classpath fires element change events that schedule reconcileJob again,
            // so writing only on a difference keeps that from repeating.
            if (!Arrays.equals(raw, next)) {
               // Cancellation is checked only before a write; projects already rewritten keep
               // their new classpath.
               if (monitor.isCanceled()) {
                  throw new OperationCanceledException();
               }

               project.setRawClasspath(next, monitor);
               ++changed;
            }
         }
      }

      return changed;
   }

   /**
    * Gson fills these fields from JSON keys of the same names.
    */
   private static class ProjectLibraries {
      String projectUri;
      List<Library> libraries;
   }

   private static class Library {
      String path;
      boolean test;
   }
}
