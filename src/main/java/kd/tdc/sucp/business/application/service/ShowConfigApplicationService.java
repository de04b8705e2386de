/*
 * Lazy-free singleton that loads the talent card display configuration from sucp_showconfig: its
 * role and its item entry rows.
 */
package kd.tdc.sucp.business.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 人才卡片展示配置应用服务（实体 sucp_showconfig）
 */
public final class ShowConfigApplicationService {
    private static final ShowConfigApplicationService INSTANCE = new ShowConfigApplicationService();
    private static final String SHOW_CONFIG = "sucp_showconfig";

    private ShowConfigApplicationService() {
    }

    public static ShowConfigApplicationService getInstance() {
        return INSTANCE;
    }

    /**
     * 唯一的展示配置（含展示项分录），没有时返回 null
     */
    public DynamicObject selectConfig() {
        // The filter array is null, so no condition is applied. The fields read are configrole
        // and, for each entry row, the type, item number, chosen flag and show name.
        return BusinessDataServiceHelper.loadSingle(SHOW_CONFIG,
                "configrole,entryentity.type,entryentity.itemnumber,entryentity.itemchoosed,entryentity.itemshowname", null);
    }
}
