// Stand-in for the HR base's HRDataBaseEdit, written from this project's calls; not the real thing.
package kd.hr.hbp.formplugin.web;

import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/** A form plugin base that is also a click and item-click listener. */
public class HRDataBaseEdit extends AbstractFormPlugin implements ClickListener, ItemClickListener {
}
