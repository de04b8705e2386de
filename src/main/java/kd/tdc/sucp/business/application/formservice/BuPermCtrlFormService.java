/*
 * Limits list rows, and the key position F7 in a filter, to the business units where the current
 * user may query key positions. Both public methods fetch the same permission result through
 * getPermOrgs and add an in filter only when the user lacks all-org permission.
 */
package kd.tdc.sucp.business.application.formservice;

import kd.bos.context.RequestContext;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 业务单元权限控制：列表与筛选中的关键岗位只限当前用户有关键岗位查询权的业务单元
 */
public class BuPermCtrlFormService {
    private static final String KEY_POSITION = "sucp_sucptarget";
    /**
     * 关键岗位的查询权限项
     */
    private static final String PERM_ITEM_VIEW = "47150e89000000ac";
    /**
     * 业务单元视图
     */
    private static final String BU_VIEW = "34";

    /**
     * 列表只显示 orgFieldPath 所指业务单元有权的行；有全部业务单元权限时不加过滤
     */
    public void setBuFilter(SetFilterEvent e, String orgFieldPath, String checkRightAppId) {
        HasPermOrgResult permOrgs = getPermOrgs(checkRightAppId);
        // With all-org permission no filter is added, so the list is not limited at all.
        if (!permOrgs.hasAllOrgPerm()) {
            e.getQFilters().add(new QFilter(orgFieldPath, "in", permOrgs.getHasPermOrgs()));
        }
    }

    /**
     * 筛选中的关键岗位 F7 只提供有权业务单元的关键岗位
     */
    public void setContainerKeyPositionF7Filter(BeforeFilterF7SelectEvent args, String checkRightAppId) {
        HasPermOrgResult permOrgs = getPermOrgs(checkRightAppId);
        if (!permOrgs.hasAllOrgPerm()) {
            args.addCustomQFilter(new QFilter("org", "in", permOrgs.getHasPermOrgs()));
        }
    }

    /**
     * Asks for the current user's orgs in the business unit view, for the key position entity and
     * its query item, within the given app.
     */
    private HasPermOrgResult getPermOrgs(String checkRightAppId) {
        return PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), BU_VIEW, checkRightAppId,
                KEY_POSITION, PERM_ITEM_VIEW, true);
    }
}
