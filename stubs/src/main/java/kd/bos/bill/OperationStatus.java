// Stand-in for the platform's OperationStatus, written from this project's calls; not the real thing.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
