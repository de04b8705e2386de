// Stand-in for the platform's TabPage, written from this project's calls; not the real thing.
package kd.bos.form.container;

import kd.bos.form.control.Control;

/** A page of a tab strip; item clicks of the toolbars on it reach its item-click listeners. */
public class TabPage extends Control {
}
