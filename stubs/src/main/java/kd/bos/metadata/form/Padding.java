// Stand-in for the platform's Padding metadata, written from this project's calls; not the real thing.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Padding {
    private final Map<String, String> sides = new LinkedHashMap<>();

    public void setLeft(String left) {
        sides.put("l", left);
    }

    Map<String, String> sides() {
        return sides;
    }
}
