// Stand-in for the platform's BillOperationStatus, written from this project's calls; not the real thing.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW
}
