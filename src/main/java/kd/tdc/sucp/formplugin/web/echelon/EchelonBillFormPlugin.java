/*
 * Shows a read-only detail page for an echelon bill. beforeBindData loads the bill by the page's
 * primary key and embeds an employee header form. It then shows only the info panel that matches
 * the bill type (nominate, adjust or remove) and draws a status label from billstatus. The right
 * panel is hidden when a SCENE parameter is present, and after a successful save or submit the
 * status label is redrawn from the model's current billstatus.
 */
package kd.tdc.sucp.formplugin.web.echelon;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.sucp.business.application.service.echelon.EchelonBillApplicationService;
import kd.tdc.sucp.common.enums.BillTypeEnum;
import kd.tdc.tdcs.bussiness.application.formservice.comm.StatusLabelService;
import kd.tdc.tdcs.enums.common.BillStatusEnum;

/**
 * 梯队升降级单详情页面插件
 */
public final class EchelonBillFormPlugin extends HRDataBaseEdit implements RowClickEventListener, ClickListener {

    /**
     * 新增基本信息面板标识
     */
    private static final String ADD_BASE_INFO = "addbaseinfo";
    /**
     * 调整基本信息面板标识
     */
    private static final String ADJUST_BASE_INFO = "adjustbaseinfo";
    /**
     * 移除基本信息面板标识
     */
    private static final String REMOVE_BASE_INFO = "removebaseinfo";
    /**
     * Container key that StatusLabelService draws the status label into.
     */
    private static final String STATUS_LABEL_FLEX_PANEL_AP = "statuslabelflexpanelap";
    /**
     * 移除说明字段标识
     */
    private static final String REMOVE_DETAIL = "removedetail";

    /**
     * The order is header, type panel, status label, then right panel; only the type panel and the
     * status label depend on the loaded bill.
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        EchelonBillApplicationService billService = new EchelonBillApplicationService();
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        // The cast assumes the primary key is a Long; any other key type throws
        // ClassCastException.
        Long billId = (Long) billShowParameter.getPkId();
        DynamicObject bill = billService.load(billId);
        // The header takes the employee from the bound model, not from the bill loaded above.
        showHeadFlex();
        showBaseInfo(bill);
        showStatusLabel(bill.getString("billstatus"));
        showRightAuditFlex();
    }

    private void showRightAuditFlex() {
        Object scene = this.getView().getFormShowParameter().getCustomParam("SCENE");
        // Any non-null SCENE value hides the panel, whatever its content.
        if (Objects.nonNull(scene)) {
            this.getView().setVisible(Boolean.FALSE, "rightmainpanel");
        }
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
    }

    /**
     * 基本信息面板展示。
     *
     * @param bill 单据
     */
    private void showBaseInfo(DynamicObject bill) {
        long targetId = bill.getLong("target_id");
        String type = bill.getString("type");
        // Exactly one of the three panels becomes visible; a type matching none of them leaves
        // panel visibility as it was.
        if (BillTypeEnum.NOMINATE.getNumber().equals(type)) {
            this.getView().setVisible(Boolean.TRUE, ADD_BASE_INFO);
            this.getView().setVisible(Boolean.FALSE, ADJUST_BASE_INFO, REMOVE_BASE_INFO);
            this.getModel().setValue("showaddtype", type);
            this.getModel().setValue("showaddtarget", targetId);
            // Resetting the change flag keeps these display-only values from marking the model as
            // edited.
            this.getModel().setDataChanged(false);
            this.getView().setEnable(Boolean.FALSE, "showaddtype", "showaddtarget", "nominatedetail");
        }
        if (BillTypeEnum.ADJUST.getNumber().equals(type)) {
            this.getView().setVisible(Boolean.TRUE, ADJUST_BASE_INFO);
            this.getView().setVisible(Boolean.FALSE, ADD_BASE_INFO, REMOVE_BASE_INFO);
            this.getModel().setValue("showadjusttype", type);
            this.getModel().setValue("showadjusttarget", targetId);
            this.getModel().setDataChanged(false);
            this.getView().setEnable(Boolean.FALSE, "showadjusttype", "showadjusttarget", "adjustdetail");
        }
        if (BillTypeEnum.REMOVE.getNumber().equals(type)) {
            this.getView().setVisible(Boolean.TRUE, REMOVE_BASE_INFO);
            this.getView().setVisible(Boolean.FALSE, ADJUST_BASE_INFO, ADD_BASE_INFO);
            this.getModel().setValue("showremovetype", type);
            this.getModel().setValue("showremovetarget", targetId);
            // Only remove bills copy their detail text from the loaded bill; for the other two
            // types the detail field is only made read-only.
            this.getModel().setValue(REMOVE_DETAIL, bill.get(REMOVE_DETAIL));
            this.getModel().setDataChanged(false);
            this.getView().setEnable(Boolean.FALSE, "showremovetype", "showremovetarget", "removetype", REMOVE_DETAIL);
        }
    }

    /**
     * Maps the status code to a label style: A stop, B or C completed, D in progress, G warning, E
     * error, F disable. The text comes from BillStatusEnum, any other code draws nothing, and a
     * null status throws in the switch.
     */
    private void showStatusLabel(String status) {
        switch (status) {
            case "A":
                StatusLabelService.showLabel(this.getView(), STATUS_LABEL_FLEX_PANEL_AP, "stop", BillStatusEnum.getEnumByStatus(status).getDesc());
                break;
            case "B":
            case "C":
                StatusLabelService.showLabel(this.getView(), STATUS_LABEL_FLEX_PANEL_AP, "completed", BillStatusEnum.getEnumByStatus(status).getDesc());
                break;
            case "D":
                StatusLabelService.showLabel(this.getView(), STATUS_LABEL_FLEX_PANEL_AP, "inprogress", BillStatusEnum.getEnumByStatus(status).getDesc());
                break;
            case "G":
                StatusLabelService.showLabel(this.getView(), STATUS_LABEL_FLEX_PANEL_AP, "warning", BillStatusEnum.getEnumByStatus(status).getDesc());
                break;
            case "E":
                StatusLabelService.showLabel(this.getView(), STATUS_LABEL_FLEX_PANEL_AP, "error", BillStatusEnum.getEnumByStatus(status).getDesc());
                break;
            case "F":
                StatusLabelService.showLabel(this.getView(), STATUS_LABEL_FLEX_PANEL_AP, "disable", BillStatusEnum.getEnumByStatus(status).getDesc());
        }
    }

    /**
     * Embeds the sucp_successorhead form in view mode inside the headflex container, passing the
     * employee id as its only custom parameter, which is why the map is sized to one.
     */
    private void showHeadFlex() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        long employeeId = dataEntity.getLong("employee.id");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("sucp_successorhead");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("headflex");
        showParameter.setStatus(OperationStatus.VIEW);
        Map<String,Object> map = new HashMap<>(1);
        map.put("employee",employeeId);
        showParameter.setCustomParams(map);
        this.getView().showForm(showParameter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // Save and submit can change billstatus, so the label is redrawn; a failed operation keeps
        // the old label. The operation result is assumed to be non-null here.
        if (("save".equals(operateKey) || "submit".equals(operateKey)) && operationResult.isSuccess()) {
            showStatusLabel((String) this.getModel().getValue("billstatus"));
        }
    }
}
