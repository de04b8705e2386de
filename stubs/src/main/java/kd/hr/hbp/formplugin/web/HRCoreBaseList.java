// Stand-in for the HR base's HRCoreBaseList, written from this project's calls; not the real thing.
package kd.hr.hbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;

public class HRCoreBaseList extends AbstractListPlugin {
}
