/*
 * Runs a popup that moves a candidate from their current readiness level to another one in the
 * same echelon by writing an adjustment bill. beforeBindData copies the show parameters into the
 * page cache and, when an existing bill id is given, prefills the form from it. beforeDoOperation
 * blocks save or submit while the target level is empty. After the form operation succeeds,
 * afterDoOperation rebuilds a bill from the cached ids and the form values, then saves or submits
 * it through EchelonApplicationService. It reports the outcome on the grandparent view and closes
 * the popup, while the target-level F7 hides the level the candidate already holds.
 */
package kd.tdc.sucp.formplugin.web.echelon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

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
import kd.tdc.sucp.common.enums.BillTypeEnum;

/**
 * 调整弹出页面插件
 */
public final class EchelonAdjustShowPlugin extends HRDynamicFormBasePlugin implements RowClickEventListener, ClickListener, BeforeF7SelectListener {

    /**
     * Used as the control key of the button and as the operation key checked in both operation
     * events, so the button and its operation must share this key.
     */
    private static final String BUTTON_SAVE = "save";

    private static final String BUTTON_SUBMIT = "submit";

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        EchelonApplicationService echelonService = new EchelonApplicationService();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String targetId = (String) formShowParameter.getCustomParam("target");
        String echelonId = (String) formShowParameter.getCustomParam("echelon");
        Object bill = formShowParameter.getCustomParam("bill");
        String employeeId = (String) formShowParameter.getCustomParam("employee");
        String fromReadyId = (String) formShowParameter.getCustomParam("ready");
        String name = (String) formShowParameter.getCustomParam("name");
        // geneAdjustBill and beforeF7Select later read target, echelon, employee and fromready
        // back with Long.parseLong, so these parameters must be numeric strings or those calls
        // throw.
        getPageCache().put("employee", employeeId);
        getPageCache().put("target", targetId);
        getPageCache().put("fromready", fromReadyId);
        getPageCache().put("echelon", echelonId);
        getPageCache().put("name", name);
        // The bill parameter is optional; when present the form is prefilled from that bill's
        // nomination fields, otherwise the three fields keep whatever the model gives them.
        if (bill != null) {
            // toString lets the parameter arrive as either a number or a string; a non-numeric
            // value throws NumberFormatException.
            long billId = Long.parseLong(bill.toString());
            this.getPageCache().put("bill", billId + "");
            DynamicObject billDy = echelonService.getEchelonBillById(billId);
            this.getModel().setValue("toready", billDy.getString("toready.id"));
            this.getModel().setValue("opinion", billDy.getString("nominateop"));
            this.getModel().setValue("result", billDy.getString("nominateresult"));
        }
        // geneAdjustBill reads the org from this model target, so setting it here is what later
        // supplies the bill's org.
        this.getView().getModel().setValue("target", targetId);
    }

    /**
     * Without the F7 listener beforeF7Select would never run and the candidate's current level
     * would appear as a choice.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        Button saveButton = this.getControl(BUTTON_SAVE);
        saveButton.addClickListener(this);
        Button submitButton = this.getControl(BUTTON_SUBMIT);
        submitButton.addClickListener(this);
        BasedataEdit toReady = this.getControl("toready");
        toReady.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // 当前操作标识
        String operateKey = formOperate.getOperateKey();
        boolean isSaveOrSubmit = BUTTON_SAVE.equals(operateKey) || BUTTON_SUBMIT.equals(operateKey);
        // check() returns true when validation fails and has already shown the tip, so true means
        // cancel.
        if (isSaveOrSubmit && check()) {
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        EchelonApplicationService echelonService = new EchelonApplicationService();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // A null operation result is treated as success; only an explicit failure stops the bill
        // from being written.
        if (afterDoOperationEventArgs.getOperationResult() != null
                && !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }
        if (BUTTON_SAVE.equals(operateKey)) {
            // The bill passed here is always newly built by geneAdjustBill; the bill id cached in
            // beforeBindData is not read on this path.
            OperationResult result = echelonService.invokeSave(new DynamicObject[]{geneAdjustBill()}, null);
            if (!result.isSuccess()) {
                // Messages go to the view two levels up, and sendFormAction pushes each change to
                // that view because this popup closes right afterwards.
                this.getView().getParentView().getParentView().showOperationResult(result);
                this.getView().sendFormAction(this.getView().getParentView().getParentView());
                this.getView().close();
                return;
            }
            // The grandparent is refreshed before the tip so its list already shows the saved bill
            // when the notification appears.
            this.getView().getParentView().getParentView().invokeOperation("refresh");
            this.getView().sendFormAction(this.getView().getParentView().getParentView());
            String tips = ResManager.loadKDString("已为您暂存单据，请进入待提交候选人操作提交。", "EchelonAdjustShowPlugin_0", "tdc-sucp-formplugin", new Object[0]);
            this.getView().getParentView().getParentView().showSuccessNotification(tips);
            this.getView().sendFormAction(this.getView().getParentView().getParentView());
            this.getView().close();
        }
        // Same flow as save, except the bill is submitted and a different success tip is shown.
        if (BUTTON_SUBMIT.equals(operateKey)) {
            OperationResult result = echelonService.invokeSubmit(new DynamicObject[]{geneAdjustBill()}, null);
            if (!result.isSuccess()) {
                this.getView().getParentView().getParentView().showOperationResult(result);
                this.getView().sendFormAction(this.getView().getParentView().getParentView());
                this.getView().close();
                return;
            }
            this.getView().getParentView().getParentView().invokeOperation("refresh");
            this.getView().sendFormAction(this.getView().getParentView().getParentView());
            String tips = ResManager.loadKDString("提交成功", "EchelonAdjustShowPlugin_1", "tdc-sucp-formplugin", new Object[0]);
            this.getView().getParentView().getParentView().showSuccessNotification(tips);
            this.getView().sendFormAction(this.getView().getParentView().getParentView());
            this.getView().close();
        }
    }

    private boolean check() {
        boolean mustInput = checkMustInput();
        if (!mustInput) {
            String tips = ResManager.loadKDString("未填写必录字段。", "EchelonAdjustShowPlugin_2", "tdc-sucp-formplugin", new Object[0]);
            this.getView().getParentView().getParentView().showTipNotification(tips);
            this.getView().sendFormAction(this.getView().getParentView().getParentView());
            return true;
        }
        return false;
    }

    /**
     * toready is the only required field; the result is true when it holds a value.
     */
    private boolean checkMustInput() {
        Object toReady = this.getModel().getValue("toready");
        return !HRObjectUtils.isEmpty(toReady);
    }

    /**
     * Builds an unsaved adjustment bill from the page cache and the form: both statuses "A",
     * creator and modifier set to the current user, both times set to now, and the same generated
     * text used for adjustdetail and desc.
     */
    private DynamicObject geneAdjustBill() {
        EchelonBillApplicationService billService = new EchelonBillApplicationService();
        Long targetId = Long.parseLong(getPageCache().get("target"));
        IKeyPositionApplicationService keyPositionApplicationService = IKeyPositionApplicationService.getInstance();
        DynamicObject targetDy = keyPositionApplicationService.queryPkId(targetId);
        Long echelonId = Long.parseLong(getPageCache().get("echelon"));
        DynamicObject echelonDyn = EchelonApplicationService.getInstance().getEchelonById(echelonId);
        Long employeeId = Long.parseLong(getPageCache().get("employee"));
        Long fromReadyId = Long.parseLong(getPageCache().get("fromready"));
        String name = getPageCache().get("name");
        DynamicObject toReady = (DynamicObject) this.getModel().getValue("toready");
        // toString requires opinion and result to be non-null in the model, otherwise a
        // NullPointerException is thrown.
        String opinion = this.getModel().getValue("opinion").toString();
        String result = this.getModel().getValue("result").toString();
        long currentUser = RequestContext.get().getCurrUserId();
        DynamicObject dynamicObject = billService.generateEmptyDynamicObject();
        // The description is built from the ADJUST type, an empty second argument and the name of
        // the chosen target level.
        String desc = billService.geneDescByType(BillTypeEnum.ADJUST.getNumber(), "", toReady.getString("name"));
        dynamicObject.set("billno", billService.getBillNo());
        dynamicObject.set("target", targetDy);
        // The org comes from the target bound on this form rather than from targetDy, but both
        // come from the same cached target id.
        DynamicObject targetDyn = this.getModel().getDataEntity().getDynamicObject("target");
        DynamicObject adminOrg = targetDyn.getDynamicObject("org");
        dynamicObject.set("org", adminOrg);
        dynamicObject.set("employee_id", employeeId);
        dynamicObject.set("talentfileorg", echelonDyn.get("talentfileorg"));
        dynamicObject.set("toready", toReady);
        // Employee, source level and echelon are set as raw ids through their _id fields, while
        // target and toready are set as whole objects.
        dynamicObject.set("fromready_id", fromReadyId);
        dynamicObject.set("type", BillTypeEnum.ADJUST.getNumber());
        dynamicObject.set("creator_id", currentUser);
        dynamicObject.set("createtime", new Date());
        dynamicObject.set("modifier_id", currentUser);
        dynamicObject.set("modifytime", new Date());
        dynamicObject.set("adjustop", opinion);
        dynamicObject.set("adjustresult", result);
        dynamicObject.set("adjustdetail", desc);
        // "A" matches SAVE in the list plugin and selects the "stop" label on the detail page.
        dynamicObject.set("billstatus", "A");
        dynamicObject.set("auditstatus", "A");
        // 梯队id
        dynamicObject.set("echelon_id", echelonId);
        // The bill name is built from the adjustment type and the name passed in by the opener.
        dynamicObject.set("name", billService.geneNameByType(BillTypeEnum.ADJUST.getNumber(), name));
        dynamicObject.set("desc", desc);
        return dynamicObject;
    }

    /**
     * 目标梯队F7过滤：排除当前所在梯队。
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The F7 gets a single filter excluding the source level; for example, fromready 1001
        // becomes "id not in [1001]".
        List<QFilter> qFilterList = new ArrayList<>();
        long readyId = Long.parseLong(getPageCache().get("fromready"));
        qFilterList.add(new QFilter("id", "not in",Collections.singletonList(readyId)));
        beforeF7SelectEvent.setCustomQFilters(qFilterList);
    }
}
