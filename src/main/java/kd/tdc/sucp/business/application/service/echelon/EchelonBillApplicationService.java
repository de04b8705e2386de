/*
 * Reads, creates and numbers echelon bills in the sucp_echelonbill entity, and builds their
 * localized names and descriptions from the bill type. Full bill objects come through
 * BusinessDataServiceHelper, and the flat rows of the pending list come through
 * QueryServiceHelper. Status codes A, D, E and G count as open, and of these only A and G count as
 * awaiting submission. New numbers continue from the largest suffix among stored bills of the
 * current day, so a caller that needs several numbers before saving has to take them in one
 * getBatchNumber call.
 */
package kd.tdc.sucp.business.application.service.echelon;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tdc.sucp.common.enums.BillTypeEnum;

/**
 * 梯队单据应用服务（实体 sucp_echelonbill）
 */
public class EchelonBillApplicationService {
    /**
     * Entity key used by every load and query below; package-private, like OPEN_STATUS.
     */
    static final String ECHELON_BILL = "sucp_echelonbill";
    /**
     * 未完结的单据状态：暂存、审核中、异常、待重新提交（已完成 B/C 与已废弃 F 之外）
     */
    static final String[] OPEN_STATUS = {"A", "D", "E", "G"};

    /**
     * 单据连同提交、移除与候选人回写要读写的字段
     */
    public DynamicObject[] query(QFilter[] filters) {
        // The returned objects carry only the listed fields, so a field read from these bills
        // elsewhere has to be added to this string.
        return BusinessDataServiceHelper.load(ECHELON_BILL, "id,billno,billstatus,auditstatus,type,employee,target,org,"
                + "talentfileorg,echelon,candidate,fromready,toready,desc,nominateop,nominateresult", filters);
    }

    public DynamicObject load(Long billId) {
        // Loads the bill by primary key with all of its fields, unlike query, which loads only the
        // listed subset.
        return BusinessDataServiceHelper.loadSingle(billId, ECHELON_BILL);
    }

    public DynamicObject generateEmptyDynamicObject() {
        // Returns a new, unsaved bill object; this method sets no fields on it, billno included.
        return BusinessDataServiceHelper.newDynamicObject(ECHELON_BILL);
    }

    /**
     * count 个新单据编号：EB + 日期 + 当日流水号
     */
    public String[] getBatchNumber(int count) {
        // The prefix is EB plus today's server date in yyyyMMdd form, so the suffix count starts
        // again at 0001 each day.
        String prefix = "EB" + new SimpleDateFormat("yyyyMMdd").format(new Date());
        // 接着当天已用的最大流水号，删除过的单据号不再重复
        int used = Arrays.stream(BusinessDataServiceHelper.load(ECHELON_BILL, "billno",
                new QFilter[]{new QFilter("billno", "like", prefix + "%")}))
                .mapToInt(bill -> Integer.parseInt(bill.getString("billno").substring(prefix.length()))).max().orElse(0);
        // Before this line, used takes the largest numeric suffix among today's billno values, or
        // 0 when there are none; a suffix that is not all digits makes parseInt throw
        // NumberFormatException. A count of 0 gives an empty array, and a negative count throws
        // NegativeArraySizeException.
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            // Example: if the largest suffix today is 0007 and count is 3, the numbers end in
            // 0008, 0009 and 0010. %04d pads to four digits but does not cut longer values, so
            // suffix 10000 comes out with five digits.
            numbers[i] = prefix + String.format("%04d", used + i + 1);
        }
        return numbers;
    }

    public String getBillNo() {
        // Two calls made before either bill is saved return the same number, because the largest
        // used suffix is read from stored bills only.
        return getBatchNumber(1)[0];
    }

    /**
     * 单据描述：提名至、调整准备度至目标就绪程度，或移出梯队
     */
    public String geneDescByType(String type, String fromText, String toText) {
        // A null type, an unknown code and the removal code all fall through to the removal text,
        // because each branch calls equals on the enum's code.
        if (BillTypeEnum.NOMINATE.getNumber().equals(type)) {
            return ResManager.loadKDString("提名至{0}", "EchelonBillApplicationService_0", "tdc-sucp-business", toText);
        }
        if (BillTypeEnum.ADJUST.getNumber().equals(type)) {
            return ResManager.loadKDString("调整准备度至{0}", "EchelonBillApplicationService_1", "tdc-sucp-business", toText);
        }
        return ResManager.loadKDString("移出继任梯队", "EchelonBillApplicationService_2", "tdc-sucp-business");
    }

    /**
     * 单据名称：人才姓名加单据类型
     */
    public String geneNameByType(String type, String talentName) {
        // Uses the same dispatch as geneDescByType: code 1 is nomination, code 2 is adjustment,
        // and any other value, null included, is treated as removal.
        if (BillTypeEnum.NOMINATE.getNumber().equals(type)) {
            return ResManager.loadKDString("{0}的继任提名", "EchelonBillApplicationService_3", "tdc-sucp-business", talentName);
        }
        if (BillTypeEnum.ADJUST.getNumber().equals(type)) {
            return ResManager.loadKDString("{0}的准备度调整", "EchelonBillApplicationService_4", "tdc-sucp-business", talentName);
        }
        return ResManager.loadKDString("{0}的梯队移出", "EchelonBillApplicationService_5", "tdc-sucp-business", talentName);
    }

    /**
     * 关键岗位待提交（暂存、待重新提交）的单据
     */
    public DynamicObjectCollection queryByTargetId(long targetId) {
        // Returns flat rows that hold only the listed columns, with the oldest bill first by
        // createtime; bills in other open statuses such as D or E are left out.
        return QueryServiceHelper.query(ECHELON_BILL,
                "id,employee.id,echelon.id,fromready.id,toready.id,employee.name,employee.empnumber,employee.headsculpture,type,desc",
                new QFilter[]{new QFilter("target", "=", targetId), new QFilter("billstatus", "in", new String[]{"A", "G"})},
                "createtime");
    }

    /**
     * 梯队成员未完结的单据（一个成员同时至多一张）
     */
    public DynamicObject[] checkExistInUnSubmitList(long echelonId) {
        // An empty array means the member has no open bill. Each returned bill has only id,
        // billstatus and type loaded.
        return BusinessDataServiceHelper.load(ECHELON_BILL, "id,billstatus,type",
                new QFilter[]{new QFilter("echelon", "=", echelonId), new QFilter("billstatus", "in", OPEN_STATUS)});
    }
}
