// Stand-in for the platform's operation plugin base, written from this project's needs; not the real thing.
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.BeforeOperationArgs;

/** Server-side logic of an operation, run on the records before they are stored. */
public abstract class AbstractOperationServicePlugIn {
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }
}
