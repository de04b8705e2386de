// Stand-in for the platform's Margin metadata, written from this project's calls; not the real thing.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Margin {
    private final Map<String, String> sides = new LinkedHashMap<>();

    public void setLeft(String left) {
        sides.put("l", left);
    }

    public void setTop(String top) {
        sides.put("t", top);
    }

    public void setBottom(String bottom) {
        sides.put("b", bottom);
    }

    Map<String, String> sides() {
        return sides;
    }
}
