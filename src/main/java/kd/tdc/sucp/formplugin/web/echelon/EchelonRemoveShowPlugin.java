/*
 * Collects a removal request for a talent in a key position echelon and stores or submits it as a
 * removal bill. beforeBindData copies the show parameters into the page cache and prefills a
 * read-only opinion. beforeDoOperation blocks save and submit until the removal type and opinion
 * are filled. After a successful save or submit operation, afterDoOperation has
 * geneRemoveEchelonBill build the bill from the cached ids and form values and passes it to
 * EchelonApplicationService. The outcome is shown on the grandparent view, which is refreshed on
 * success, and the popup closes in either case.
 */
package kd.tdc.sucp.formplugin.web.echelon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.sucp.business.application.service.IKeyPositionApplicationService;
import kd.tdc.sucp.business.application.service.echelon.EchelonApplicationService;
import kd.tdc.sucp.business.application.service.echelon.EchelonBillApplicationService;
import kd.tdc.sucp.common.constants.echelon.EchelonBase;
import kd.tdc.sucp.common.enums.BillTypeEnum;

/**
 * 人梯匹配-关键岗位页面-关键岗位人梯-移除弹窗页面插件
 * */
public final class EchelonRemoveShowPlugin extends HRDynamicFormBasePlugin implements RowClickEventListener, ClickListener, EchelonBase, BeforeF7SelectListener {

    private static final String FIELD_OPINION = "opinion";
    private static final String REMOVE_TYPE = "removetype";

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // All custom parameters are read as strings; the ids are parsed to Long only when the bill
        // is built.
        String targetId = (String) formShowParameter.getCustomParam("target");// 关键岗位ID
        String targetName = (String) formShowParameter.getCustomParam("targetName");// 关键岗位名称
        String readyId = (String) formShowParameter.getCustomParam("ready");// 所提移除人才所在备选池
        String employeeId = (String) formShowParameter.getCustomParam("employee");// 所提移除人才ID
        String echelonId = (String) formShowParameter.getCustomParam("echelon");// 关键岗位人梯卡片ID
        String name = (String) formShowParameter.getCustomParam("name");// 人才姓名
        // The page cache keeps these values across later requests. geneRemoveEchelonBill reads
        // ready, target, employee, echelon and name back from it, so these keys must stay in step
        // with that method.
        this.getPageCache().put("ready", readyId);
        this.getPageCache().put("target", targetId);
        this.getPageCache().put("employee", employeeId);
        this.getPageCache().put("echelon", echelonId);
        this.getPageCache().put("name", name);
        // Sets the form's target from the id string; the bill's org is later taken from this
        // target.
        this.getView().getModel().setValue("target", targetId);// 当前关键岗位
        // The localized template puts the talent name at {0} and the position name at {1}: with
        // name A and position B, the text becomes "A被移除B关键岗位提名".
        String opinion = ResManager.loadKDString("{0}被移除{1}关键岗位提名", "EchelonRemoveShowPlugin_3", "tdc-sucp-formplugin",
                new Object[]{name, targetName});// 移除提名意见 string.format
        // The opinion is generated rather than typed, so the field is locked before the value is
        // set.
        this.getView().setEnable(false, new String[]{FIELD_OPINION});
        this.getView().getModel().setValue(FIELD_OPINION,opinion);
    }

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // The save and submit buttons both report to this plugin, and the removetype field gets
        // the F7 listener that narrows its choices.
        Button saveButton = this.getControl("save");
        saveButton.addClickListener(this);
        Button submitButton = this.getControl("submit");
        submitButton.addClickListener(this);
        BasedataEdit removeType = this.getControl(REMOVE_TYPE);
        removeType.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only save and submit are checked; other operations pass through unchanged.
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            // 保存和提交时，校验移除类型和移除意见是否必填
            boolean mustInput = checkMustInput();
            if (!mustInput) {
                String tips = ResManager.loadKDString("未填写必录字段。", "EchelonRemoveShowPlugin_0", "tdc-sucp-formplugin");
                // The tip goes to the grandparent view, where this popup shows all its messages.
                // sendFormAction then pushes that view's pending actions to the client in the same
                // response.
                this.getView().getParentView().getParentView().showTipNotification(tips);
                this.getView().sendFormAction(this.getView().getParentView().getParentView());
                // Cancelling stops the operation, so afterDoOperation never builds a bill from an
                // incomplete form.
                args.setCancel(true);// cancel掉
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // A failed form operation stops here; a missing operation result is treated as success.
        if(Objects.nonNull(afterDoOperationEventArgs.getOperationResult()) && !afterDoOperationEventArgs.getOperationResult().isSuccess()){
            return;
        }
        // Both methods get the same key and each returns unless the key is its own, so at most one
        // of them builds and sends a bill.
        clickSave(operateKey);
        clickSubmit(operateKey);
    }

    /**
     * @description 点击保存
     * */
    private void clickSave(String clickKey) {
        EchelonApplicationService echelonService = new EchelonApplicationService();
        if (!"save".equals(clickKey)) {
            return;
        }
        // A new bill object, with a new bill number from billService.getBillNo, is generated on
        // every call.
        OperationResult result = echelonService.invokeSave(new DynamicObject[]{geneRemoveEchelonBill()},null);
        if (!result.isSuccess()) {
            // On failure the service's result is shown on the grandparent view and the popup still
            // closes, so the user must reopen it to try again.
            this.getView().getParentView().getParentView().showOperationResult(result);
            this.getView().sendFormAction(this.getView().getParentView().getParentView());
            this.getView().close();
            return;
        }
        this.getView().getParentView().getParentView().showSuccessNotification(ResManager.loadKDString("已为您暂存单据，请进入待提交候选人操作提交。", "EchelonRemoveShowPlugin_1", "tdc-sucp-formplugin", new Object[0]));
        // The grandparent is refreshed to show the stored bill, and sendFormAction sends the
        // notification and the refresh before this popup closes.
        this.getView().getParentView().getParentView().invokeOperation("refresh");
        this.getView().sendFormAction(this.getView().getParentView().getParentView());
        this.getView().close();
    }

    /**
     * @description 点击提交
     * */
    private void clickSubmit(String clickKey) {
        EchelonApplicationService echelonService = new EchelonApplicationService();
        if (!"submit".equals(clickKey)) {
            return;
        }
        // Same flow as clickSave, but the bill goes through invokeSubmit and the success message
        // reports a submission.
        OperationResult result = echelonService.invokeSubmit(new DynamicObject[]{geneRemoveEchelonBill()},null);
        if (!result.isSuccess()) {
            this.getView().getParentView().getParentView().showOperationResult(result);
            this.getView().sendFormAction(this.getView().getParentView().getParentView());
            this.getView().close();
            return;
        }
        this.getView().getParentView().getParentView().showSuccessNotification(ResManager.loadKDString("提交成功。", "EchelonRemoveShowPlugin_2", "tdc-sucp-formplugin", new Object[0]));
        this.getView().getParentView().getParentView().invokeOperation("refresh");
        this.getView().sendFormAction(this.getView().getParentView().getParentView());
        this.getView().close();
    }

    /**
     * 保存和提交时，校验移除类型和移除意见是否必填
     * @return boolean
     * */
    private boolean checkMustInput() {
        Object removeType = this.getModel().getValue(REMOVE_TYPE);
        Object opinion = this.getModel().getValue(FIELD_OPINION);
        // Both values must be non-empty by HRObjectUtils.isEmpty; reason and result are not
        // checked here.
        return !HRObjectUtils.isEmpty(removeType) && !HRObjectUtils.isEmpty(opinion);
    }

    /**
     * 组装数据
     * */
    private DynamicObject geneRemoveEchelonBill() {
        EchelonBillApplicationService billService = new EchelonBillApplicationService();
        // Long.parseLong throws if a cached value is missing or not numeric, so beforeBindData
        // must have cached every id this method reads.
        Long targetId = Long.parseLong(this.getPageCache().get("target")); // 目标关键岗位
        IKeyPositionApplicationService keyPositionApplicationService = IKeyPositionApplicationService.getInstance();
        DynamicObject targetDy = keyPositionApplicationService.queryPkId(targetId);
        Long employeeId = Long.parseLong(this.getPageCache().get("employee"));
        Long fromReadyId = Long.parseLong(this.getPageCache().get("ready"));
        Long echelonId = Long.parseLong(this.getPageCache().get("echelon"));
        DynamicObject echelonDyn = EchelonApplicationService.getInstance().getEchelonById(echelonId);
        String name = this.getPageCache().get("name");
        // Each form value is read with toString, so opinion, reason, result and removetype_id must
        // all hold values when this runs.
        String opinion = this.getView().getModel().getValue(FIELD_OPINION).toString();// 移除意见
        String reason = this.getView().getModel().getValue("reason").toString();// 终止原因
        String result = this.getView().getModel().getValue("result").toString();// 移除结果
        // removetype_id holds the id of the chosen removal type, which is stored on the bill as a
        // Long.
        Long removeType = Long.parseLong(this.getView().getModel().getValue("removetype_id").toString());// 移除类型
        long currentUser = RequestContext.get().getCurrUserId();// 当前用户
        DynamicObject dynamicObject = billService.generateEmptyDynamicObject();
        String desc = billService.geneDescByType(BillTypeEnum.REMOVE.getNumber(),"","");
        // The next line sets target again with the queried key position object, replacing this id.
        dynamicObject.set("target", targetId);// 当前关键岗位ID
        dynamicObject.set("target", targetDy);// 当前关键岗位
        // The org comes from the target on this form's model, the one set in beforeBindData, not
        // from the object queried above.
        DynamicObject targetDyn = this.getModel().getDataEntity().getDynamicObject("target");// 当前关键岗位
        DynamicObject adminOrg = targetDyn.getDynamicObject("org");
        dynamicObject.set("org", adminOrg);// 组织
        dynamicObject.set("billno", billService.getBillNo());// 单据编号
        dynamicObject.set("name", billService.geneNameByType(BillTypeEnum.REMOVE.getNumber(),name));// 单据名称
        dynamicObject.set("employee_id", employeeId);// 人才
        dynamicObject.set("echelon_id", echelonId);// 关键岗位人梯卡片
        // The talent file org is copied from the echelon card looked up by the cached echelon id.
        dynamicObject.set("talentfileorg", echelonDyn.get("talentfileorg"));
        dynamicObject.set("fromready_id", fromReadyId);// 当前人才所属所在备选池
        // A removal has no destination pool, so the target pool id is 0.
        dynamicObject.set("toready_id", 0L);// 目标备选池ID
        dynamicObject.set("type", BillTypeEnum.REMOVE.getNumber());// 类型
        dynamicObject.set("creator_id", currentUser);// 创建人
        dynamicObject.set("createtime", new Date());// 创建时间
        dynamicObject.set("modifier_id", currentUser);// 修改人
        dynamicObject.set("modifytime", new Date());// 修改时间
        dynamicObject.set("removedetail", opinion);// 移除意见
        dynamicObject.set("removeop", reason);// 终止原因
        dynamicObject.set("removeresult", result);// 移除结果
        dynamicObject.set("removetype", removeType);// 移除类型
        // Both statuses are set to "A" whether the bill is then saved or submitted.
        dynamicObject.set("billstatus", "A");// 单据状态
        dynamicObject.set("auditstatus", "A");// 审批状态
        dynamicObject.set("desc", desc);// 描述
        return dynamicObject;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Only the removetype field is filtered; any other property passes through unchanged.
        String name = beforeF7SelectEvent.getProperty().getName();
        if (REMOVE_TYPE.equals(name)) {
            List<QFilter> qFilterList = new ArrayList<>();
            // Only the TRANSFER_ID and ELIMINATE_ID removal types from EchelonBase are offered;
            // every other type is filtered out by id.
            List<Long> showRemoveType = Arrays.asList(TRANSFER_ID, ELIMINATE_ID);
            qFilterList.add(new QFilter("id", "in", showRemoveType));
            beforeF7SelectEvent.setCustomQFilters(qFilterList);
        }
    }
}
