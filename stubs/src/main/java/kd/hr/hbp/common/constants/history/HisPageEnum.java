// Stand-in for the HR base's HisPageEnum, written from this project's calls; not the real thing.
package kd.hr.hbp.common.constants.history;

/** The pages of a record's version history; the value goes to the opened form as "hisPage". */
public enum HisPageEnum {
    CHANGE_PAGE("change");

    private final String page;

    HisPageEnum(String page) {
        this.page = page;
    }

    public String getPage() {
        return page;
    }
}
