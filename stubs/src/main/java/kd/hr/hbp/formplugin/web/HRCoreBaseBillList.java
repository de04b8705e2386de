// Stand-in for the HR base's HRCoreBaseBillList, written from this project's calls; not the real thing.
package kd.hr.hbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;

public class HRCoreBaseBillList extends AbstractListPlugin {
}
