// Stand-in for the Eclipse JDT language server's interface of the same name, which no registry
// reached here serves: the one member that delegate command handlers implement.
package org.eclipse.jdt.ls.core.internal;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IDelegateCommandHandler {
   Object executeCommand(String commandId, List<Object> arguments, IProgressMonitor monitor) throws Exception;
}
