package kd.tdc.sucp.business.application.service.echelon;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 梯队单据应用服务（实体 sucp_echelonbill）
 */
public class EchelonBillApplicationService {
    static final String ECHELON_BILL = "sucp_echelonbill";
    /**
     * 未完结的单据状态：暂存、审核中、异常、待重新提交（已完成 B/C 与已废弃 F 之外）
     */
    static final String[] OPEN_STATUS = {"A", "D", "E", "G"};

    /**
     * 梯队成员未完结的单据（一个成员同时至多一张）
     */
    public DynamicObject[] checkExistInUnSubmitList(long echelonId) {
        return BusinessDataServiceHelper.load(ECHELON_BILL, "id,billstatus,type",
                new QFilter[]{new QFilter("echelon", "=", echelonId), new QFilter("billstatus", "in", OPEN_STATUS)});
    }
}
