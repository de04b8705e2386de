// Stand-in for the HR import framework's ValidatorOrderEnum, written from this project's calls; not the real thing.
package kd.hr.impt.common.enu;

/** The role a validator declares: DEFAULT runs in its slot, IGNORE switches the slot off. */
public enum ValidatorOrderEnum {
    DEFAULT,
    IGNORE
}
