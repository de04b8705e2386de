/*
 * Drives the candidate list view. Rows are limited to permitted business units through target.org,
 * and the target.name filter F7 is restricted the same way. Clicking billno opens the linked
 * echelon bill read-only. The operation column hides nominate and ignore unless a row is pending
 * nomination. Operations are guarded before they run and followed up afterwards by opening modal
 * forms or refreshing the list. The batch_ignore flow spans several hooks: the service validates
 * it before it runs, it continues in closedCallBack and confirmCallBack, and a Yes answer
 * re-invokes batch_ignore with an isopcancel option.
 */
package kd.tdc.sucp.formplugin.web.candidate;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.tdc.sucp.business.application.batchconfirm.CandidateBatchIgnoreFormService;
import kd.tdc.sucp.business.application.formservice.BuPermCtrlFormService;
import kd.tdc.sucp.business.application.service.CandidateApplicationService;
import kd.tdc.sucp.common.enums.NominateStatusEnum;

/**
 * 候选人档案列表
 *
 */
@SuppressWarnings({"unchecked", "all"})
public final class CandidateList extends HRDataBaseList {


    /**
     * 过滤
     *
     * @param e 事件对象
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        BuPermCtrlFormService buPermCtrlFormService = new BuPermCtrlFormService();
        // The business-unit filter is applied on target.org, using the permission app id taken
        // from the list's own show parameter.
        buPermCtrlFormService.setBuFilter(e, "target.org", this.getView().getFormShowParameter().getCheckRightAppId());
    }

    /**
     * 职位，过滤可以看到的业务单元。
     *
     * @param args
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // Only the target.name filter field gets the business-unit restriction; every other F7
        // keeps the default behaviour.
        if ("target.name".equals(args.getFieldName())) {
            BuPermCtrlFormService buPermCtrlFormService = new BuPermCtrlFormService();
            buPermCtrlFormService.setContainerKeyPositionF7Filter(args, this.getView().getFormShowParameter().getCheckRightAppId());
        }
    }

    /**
     * 继任单号
     * 点击弹出单据详情
     *
     * @param args
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {

        CandidateApplicationService candidateService = new CandidateApplicationService();

        // 查询 key
        String key = args.getFieldName();
        // Only billno clicks are intercepted; links on other fields keep the default handling.
        if ("billno".equals(key)) {
            // 取消原来的点击事件
            args.setCancel(true);
            // 强转
            BillListHyperLinkClickEvent clickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
            // 行数据
            ListSelectedRow currentRow = clickEvent.getCurrentRow();

            // id 查询到单号
            Object primaryKeyValue = currentRow.getPrimaryKeyValue();
            // The candidate is reloaded by its primary key because the page to open is keyed by
            // the candidate's bill field, not by the candidate id.
            DynamicObject dy = candidateService.queryPkId(primaryKeyValue);

            // 设置显示
            BaseShowParameter showParameter = new BaseShowParameter();
            // The echelon bill opens in a new main tab in view status, so it cannot be edited from
            // this link.
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // 设置将要打开的表单
            showParameter.setFormId("sucp_echelonbill");
            // 设置主键
            showParameter.setPkId(dy.getLong("bill"));
            // 设置单据的显示状态为查看态
            showParameter.setStatus(OperationStatus.VIEW);
            // 打开新的页面
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 在列表数据加载时，可以通过该事件改变单元格的值和背景色，或者对其它全局变量进行赋值。
     */
    @Override
    public void packageData(PackageDataEvent event) {
        super.packageData(event);
        // 判断是否是操作列字段
        if ((event.getSource() instanceof ListOperationColumnDesc) && event.getRowData().containsProperty("nominatestatus")) {
            List<OperationColItem> operationColItems = (List<OperationColItem>) event.getFormatValue();

            String handleStatus = event.getRowData().getString("nominatestatus");
            //待处理状态，显示相关操作项
            boolean isBeHandleStatus = HRStringUtils.equals(handleStatus, NominateStatusEnum.BE_NOMINATE.getStatus());
            // Nominate and ignore are both shown only for BE_NOMINATE rows; any other status hides
            // both, and other operation items keep their visibility.
            operationColItems.stream().filter(opItem -> "nominate".equals(opItem.getOperationKey()) || "ignore".equals(opItem.getOperationKey())).forEach(opItem -> opItem.setVisible(isBeHandleStatus));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // 声明
        CandidateApplicationService candidateService = new CandidateApplicationService();
        CandidateBatchIgnoreFormService ignoreFormService = new CandidateBatchIgnoreFormService();

        // 获取到操作
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "batch_nominate" -> {
                ListSelectedRowCollection listSelectedData = args.getListSelectedData();
                Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
                // 查询到勾选状态
                DynamicObject[] dynamicObjects = candidateService.qfilterQuerys("id,org,nominatestatus", new QFilter[]{new QFilter("id", "in", Arrays.asList(primaryKeyValues))});
                // The statuses of the selected rows are reloaded from the database here rather
                // than taken from the list page.
                Set<Object> statuesObs = Arrays.stream(dynamicObjects).map(d -> d.get("nominatestatus")).collect(Collectors.toSet());

                // The operation is cancelled only when rows were found and none of them is
                // BE_NOMINATE. A mixed selection passes and is narrowed later in
                // showAddSuccessorForm, and an empty result also passes.
                if (!CollectionUtils.isEmpty(statuesObs) && !statuesObs.contains(NominateStatusEnum.BE_NOMINATE.getStatus())) {
                    this.getView().showErrorNotification(ResManager.loadKDString("所选人员的提名状态已发生变更，请刷新页面。", "CandidateList_1", "tdc-sucp-formplugin", new Object[0]));
                    args.setCancel(true);
                }
            }
            // Validation for batch ignore, including any confirmation, is delegated to the
            // service, which receives this plugin so it can act on the view.
            case "batch_ignore" -> {
                // 批量忽略操作校验
                ignoreFormService.callValidatorBeforeDoOperation(args, operateKey, this);
            }
            default -> {
            }
        }

    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "nominate" -> // 提名到继任计划单
            {
                // 获取勾选id 是单个
                if (args.getOperationResult().isSuccess()) {
                    // The source is cast to Donothing to read the focused row, so a single
                    // nomination always uses the focus row rather than the checked rows.
                    ListSelectedRow listFocusRow = ((Donothing) args.getSource()).getListFocusRow();
                    showSingleAddSuccessorForm(listFocusRow.getPrimaryKeyValue());
                }
            }
            case "batch_nominate" -> {
                if (args.getOperationResult().isSuccess()) {
                    showAddSuccessorForm();
                }
            }
            case "renew" -> // 重新生成
            {
                if (args.getOperationResult().isSuccess()) {
                    showAddCandidateForm();
                }
            }
            // After a successful single or batch ignore, the list is refreshed so the changed
            // statuses and column visibility show.
            case "batch_ignore", "ignore" -> {
                if (args.getOperationResult().isSuccess()) {
                    //刷新页面
                    this.getView().invokeOperation("refresh");
                }
            }
            default -> {
            }
        }
    }

    private void showSingleAddSuccessorForm(Object pkid) {
        //选择继任计划单
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("sucp_singlesuccessor");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The candidate primary key is passed as candidateId, which CandidateSingleSuccessorPlugin
        // reads in beforeBindData.
        formShowParameter.setCustomParam("candidateId", pkid);
        this.getView().showForm(formShowParameter);
    }


    /**
     * 回调
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        // 声明
        CandidateBatchIgnoreFormService ignoreFormService = new CandidateBatchIgnoreFormService();

        // 获取返回值
        Object returnData = closedCallBackEvent.getReturnData();
        // A child form closed without return data needs no follow-up, so the callback ends here.
        if (returnData == null) {
            return;
        }

        // 识别操作
        String actionId = closedCallBackEvent.getActionId();

        // Only the batch_ignore action id has a follow-up; other action ids are ignored.
        switch (actionId) {
            case "batch_ignore" -> {
                // 批量忽略回调
                ignoreFormService.doOperationClosedCallBack(returnData, actionId, this);
            }
            default -> {
            }
        }
    }


    /**
     * Fun:消息框回调
     *
     * @param event MessageBoxClosedEven
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);

        // 获取回调值
        String callBackId = event.getCallBackId();
        // 操作结果
        MessageBoxResult result = event.getResult();
        // 批量忽略
        if (HRStringUtils.equals(callBackId, "batch_ignore") && result.equals(MessageBoxResult.Yes)) {

            OperateOption option = OperateOption.create();
            // The second batch_ignore call, made after the user answers Yes, carries isopcancel
            // set to "0" in its option.
            option.setVariableValue("isopcancel", "0");
            this.getView().invokeOperation("batch_ignore", option);
        }
    }

    /**
     * fun:打开继任计划单
     */
    private void showAddSuccessorForm() {
        // 声明
        CandidateApplicationService candidateService = new CandidateApplicationService();

        // 继任计划单
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("sucp_addsuccessor");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        // 校验是否有未提名的，需要提醒。
        DynamicObject[] dynamicObjects = candidateService.qfilterQuerys("id,org,nominatestatus", new QFilter[]{new QFilter("id", "in", Arrays.asList(this.getSelectedRows().getPrimaryKeyValues()))});
        // Keeps only the ids of selected rows still in BE_NOMINATE status. For example, with 5
        // rows selected and 3 pending, the set has 3 ids, the tip below is shown, and the form
        // still opens with just those 3.
        Set<Object> candidateIds = Arrays.stream(dynamicObjects).filter(d -> d.get("nominatestatus").equals(NominateStatusEnum.BE_NOMINATE.getStatus())).map(e -> e.get("id")).collect(Collectors.toSet());

        if (this.getSelectedRows().size() > candidateIds.size()) {
            this.getView().showTipNotification(ResManager.loadKDString("仅支持对待提名的继任候选人发起继任提名。", "CandidateList_2", "tdc-sucp-formplugin", new Object[0]));
        }
        // 返回值，序列化弄出去。
        formShowParameter.setCustomParam("candidateList", SerializationUtils.serializeToBase64(candidateIds));
        // The filtered id set is passed as candidateList in Base64-serialized form, so the modal
        // form must deserialize it.
        this.getView().showForm(formShowParameter);

    }

    /**
     * fun:打开重新生成的页面
     */
    private void showAddCandidateForm() {
        FormShowParameter formShowParameter = new FormShowParameter();
        // Opens the sucp_addcandidate form as a modal dialog; no parameters are passed to it.
        formShowParameter.setFormId("sucp_addcandidate");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }
}
