package kd.tdc.sucp.business.application.formservice;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 业务单元权限控制：列表只显示有权业务单元的数据
 */
public class BuPermCtrlFormService {
    /**
     * 查询权限项
     */
    private static final String PERM_ITEM_VIEW = "47150e89000000ac";

    /**
     * 列表过滤：orgField 所指的业务单元须在当前用户对该列表实体有查询权限的组织内
     */
    public void setBuFilter(SetFilterEvent e, String orgField, String appId) {
        ListShowParameter parameter = (ListShowParameter) ((IFormView) e.getSource()).getFormShowParameter();
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "34",
                appId, parameter.getBillFormId(), PERM_ITEM_VIEW, true);
        if (!permOrgs.hasAllOrgPerm()) {
            e.getQFilters().add(new QFilter(orgField, "in", permOrgs.getHasPermOrgs()));
        }
    }

    /**
     * 过滤面板的关键岗位 F7：只列出有权业务单元的关键岗位
     */
    public void setContainerKeyPositionF7Filter(BeforeFilterF7SelectEvent e, String appId) {
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "34",
                appId, "sucp_sucptarget", PERM_ITEM_VIEW, true);
        if (!permOrgs.hasAllOrgPerm()) {
            e.addCustomQFilter(new QFilter("org", "in", permOrgs.getHasPermOrgs()));
        }
    }
}
