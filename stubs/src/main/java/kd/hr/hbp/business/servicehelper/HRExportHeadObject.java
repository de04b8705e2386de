// Stand-in for the HR base's HRExportHeadObject, written from this project's calls; not the real thing.
package kd.hr.hbp.business.servicehelper;

import java.io.Serializable;

/** One column of an export sheet: the key of the row maps and its caption. */
public class HRExportHeadObject implements Serializable {
    private final String key;
    private final String caption;

    public HRExportHeadObject(String key, String caption) {
        this.key = key;
        this.caption = caption;
    }

    public String getKey() {
        return key;
    }

    public String getCaption() {
        return caption;
    }
}
