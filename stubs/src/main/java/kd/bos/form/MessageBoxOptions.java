// Stand-in for the platform's MessageBoxOptions, written from this project's calls; not the real thing.
package kd.bos.form;

public enum MessageBoxOptions {
    OK, OKCancel, YesNo, YesNoCancel
}
