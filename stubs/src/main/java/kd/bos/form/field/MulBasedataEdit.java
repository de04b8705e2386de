// Stand-in for the platform's MulBasedataEdit, written from this project's calls; not the real thing.
package kd.bos.form.field;

/** The edit of a multi-basedata field; its lookup takes several picks. */
public class MulBasedataEdit extends BasedataEdit {
}
