// Stand-in for the HR import framework's ValidatorEnum, written from this project's calls; not the real thing.
package kd.hr.impt.common.enu;

/** The validator slots of an import, run in this order. */
public enum ValidatorEnum {
    DATA_RULE_PERM_VALIDATOR,
    CUSTOM_VALIDATOR
}
