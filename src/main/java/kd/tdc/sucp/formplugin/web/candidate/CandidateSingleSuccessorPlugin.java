/*
 * Modal form for nominating a single candidate. beforeBindData reads the candidateId custom
 * parameter, loads that candidate and prefills the type, target, add-detail text, recommendation
 * and a hidden candidateid field. After a successful submit_op, it builds the bill objects to save
 * and hands them to CandidateBatchNominateFormService with the operation key "submit". When the
 * candidate has no bill yet, a new bill is requested with the entered opinion and reason.
 * Otherwise, only the nominate opinion and result of the existing bill are overwritten.
 */
package kd.tdc.sucp.formplugin.web.candidate;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.sucp.business.application.batchconfirm.CandidateBatchNominateFormService;
import kd.tdc.sucp.business.application.service.CandidateApplicationService;
import kd.tdc.sucp.business.application.service.NominateBillWithReasonParam;
import kd.tdc.sucp.business.application.service.echelon.EchelonBillApplicationService;

/**
 * 单个提名表单插件
 *
 */
@SuppressWarnings({"all"})
public final class CandidateSingleSuccessorPlugin extends HRDynamicFormBasePlugin {

   // 提交
   private static final String SUBMIT = "submit_op";

   // 添加类型
   private static final String FILED_TYPE = "type";

   // 任职职位
   private static final String FILED_TARGET = "target";

   // 添加已有
   private static final String FILED_ADD_DETAIL = "adddetail";

   // 备注
   private static final String FILED_RECOMMEND = "recommend";

   // 提名理由
   private static final String FILED_RESULT = "result";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 声明
        CandidateApplicationService candidateService = new CandidateApplicationService();

        // 查询到候选人档案
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object candidateId = formShowParameter.getCustomParam("candidateId");
        // The candidate is looked up by the id passed in by the list form; its target, employee
        // name, ready name and recommandop feed the fields set below.
        DynamicObject dy = candidateService.queryPkId(candidateId);

        // The type field is always preset to "1" for a single nomination.
        getModel().setValue(FILED_TYPE, "1");
        getModel().setValue(FILED_TARGET, dy.getLong("target.id"));
        // 已有添加记录
        String addDetail = ResManager.loadKDString("{0}被提名至{1}", "CandidateSingleSuccessorPlugin_4", "tdc-sucp-formplugin",  new Object[]{dy.getString("employee.name"), dy.getString("ready.name")});
        // The message fills {0} with the employee name and {1} with the ready name.
        getModel().setValue(FILED_ADD_DETAIL, addDetail);
        // 提名评语
        getModel().setValue(FILED_RECOMMEND, dy.getString("recommandop"));

        // 设置候选人id，提名是使用。
        getModel().setValue("candidateid", candidateId);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // 声明
        CandidateApplicationService candidateService = new CandidateApplicationService();
        CandidateBatchNominateFormService nominateFormService = new CandidateBatchNominateFormService();
        // Bills are built only after submit_op succeeds, and the candidate is reloaded by the id
        // stored in the model during beforeBindData.
        if (args.getOperateKey().equals(SUBMIT) && args.getOperationResult().isSuccess()) {
            // 查询的主键
            long candidateId = (Long) getModel().getValue("candidateid");
            // 查询到候选人
            DynamicObject candidateDyn = candidateService.queryPkId(candidateId);

            // The collection is converted to an array for the nominate service; in the update
            // branch it holds the single modified bill.
            DynamicObject[] dynamicObjectArray = geneBillDyArr(candidateDyn).toArray(new DynamicObject[0]);
            // The service receives the operation key "submit", which differs from this form's own
            // submit_op key.
            String submitOpKey = "submit";
            nominateFormService.callValidatorAfterDoOperation(args, submitOpKey, dynamicObjectArray, this);
        }



    }


    /**
     * fun: 生成单据并返回
     * param: candidateDyn 候选人单据
     * return DynamicObjectCollection
     */
    private DynamicObjectCollection geneBillDyArr(DynamicObject candidateDyn) {

        // 声明
        CandidateApplicationService candidateService = new CandidateApplicationService();
        // The opinion and reason are read with toString, so both fields must hold values. A bill
        // value of 0 means the candidate has no succession bill yet, which selects the create
        // branch.
        EchelonBillApplicationService billService = new EchelonBillApplicationService();

        // 处理单据
        DynamicObjectCollection billDynamicObjectCollection = new DynamicObjectCollection();

        // 推荐意见
        String opinion = getModel().getValue(FILED_RECOMMEND).toString();
        // 提名理由
        String result = getModel().getValue(FILED_RESULT).toString();


        // 判断是否存在继任计划单
        if (candidateDyn.getLong("bill") == 0L) // 没有继任计划
        {
            // 任职列表
            DynamicObject target = candidateDyn.getDynamicObject(FILED_TARGET);
            // 任职组织
            DynamicObject adminOrg = target.getDynamicObject("org");
            //获取批次号
            String[] billNos = billService.getBatchNumber(1);
            // 提名
            candidateService.addNominateBillWithReason(new NominateBillWithReasonParam(billDynamicObjectCollection, candidateDyn, opinion, result, adminOrg, billNos));
        } else // 有继任计划，修改原始单据
        {

            // 查询得到单据信息
            QFilter idFilter = new QFilter("id", "=", candidateDyn.getLong("bill"));
            // The existing bill is loaded by the candidate's bill id with a single id-equality
            // filter.
            QFilter[] filters = new QFilter[]{idFilter};
            DynamicObject[] billArr = billService.query(filters);
            DynamicObject bill = billArr.length > 0 ? billArr[0] : null;
            // 非空校验
            if (Objects.nonNull(bill)) {
                // 设置新的值
                bill.set("nominateop", opinion);
                // Only the nominate opinion and result are overwritten; every other field of the
                // loaded bill is kept as it is.
                bill.set("nominateresult", result);
                billDynamicObjectCollection.add(bill);
            }
        }
        // Returns the bills to submit: the one loaded for update, or whatever
        // addNominateBillWithReason added to the collection.
        return billDynamicObjectCollection;
    }



}
