// Stand-in for the HR import framework's BeforeQueryRefBdEventArgs, written from this project's calls; not the real thing.
package kd.hr.impt.common.plugin;

/** Before the referenced base data of the rows are looked up. */
public class BeforeQueryRefBdEventArgs {
}
