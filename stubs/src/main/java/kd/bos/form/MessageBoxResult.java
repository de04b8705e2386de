// Stand-in for the platform's MessageBoxResult, written from this project's calls; not the real thing.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel, OK
}
