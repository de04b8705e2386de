// Stand-in for the platform's BaseShowParameter, written from this project's calls; not the real thing.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

/** Opens a base data record's form: a bill's show parameter. */
public class BaseShowParameter extends BillShowParameter {
}
