// Stand-in for the HR import framework's BeforeCallOperationEventArgs, written from this project's calls; not the real thing.
package kd.hr.impt.common.plugin;

import java.util.HashMap;
import java.util.Map;

/** The operation that submits the rows of each entity (entity number to operation key). */
public class BeforeCallOperationEventArgs {
    private final Map<String, String> submitOPs = new HashMap<>();

    public void setSubmitOPs(Map<String, String> submitOPs) {
        this.submitOPs.clear();
        this.submitOPs.putAll(submitOPs);
    }

    public Map<String, String> getSubmitOPs() {
        return submitOPs;
    }
}
