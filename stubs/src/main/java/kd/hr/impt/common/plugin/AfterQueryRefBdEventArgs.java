// Stand-in for the HR import framework's AfterQueryRefBdEventArgs, written from this project's calls; not the real thing.
package kd.hr.impt.common.plugin;

/** After the referenced base data of the rows were looked up. */
public class AfterQueryRefBdEventArgs {
}
