/*
 * Shows a slide-out panel that lists the echelon bills still waiting to be submitted for one
 * target, which it reads from the slide-form custom parameters. Before binding, it queries that
 * target's pending bills, fills a card entry with them, and caches their count, the target id and
 * the parent page id. After a successful edit, remove or submit-all operation, it queries the
 * bills again. If the count differs from the cached one, it warns on the parent page and closes
 * the panel. Otherwise it opens an edit dialog, deletes one bill after restoring its candidate, or
 * submits every bill and reports the outcome on the parent view. Custom events refresh the panel
 * or notify the parent when the slide closes.
 */
package kd.tdc.sucp.formplugin.web.echelon;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Vector;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.sucp.business.application.formservice.EcheUnSubmitSlideForm;
import kd.tdc.sucp.business.application.service.CandidateApplicationService;
import kd.tdc.sucp.business.application.service.echelon.EchelonApplicationService;
import kd.tdc.sucp.business.application.service.echelon.EchelonBillApplicationService;
import kd.tdc.sucp.common.constants.echelon.EchelonUnSubmitCardInfo;
import kd.tdc.sucp.common.util.CommonUtil;
import kd.tdc.tdcs.bussiness.application.formservice.slideform.ISlideFormService;

/**
 * @Desc 待提交页面
 */
public final class EchelonUnSubmitShowPlugin extends HRDynamicFormBasePlugin implements EchelonUnSubmitCardInfo {

    /**
     * One static instance is shared by every plugin instance; it reads, closes and cleans the
     * slide-form parameters stored under the key "sucp_unsubmitechelon".
     */
    private static final ISlideFormService SLIDE_FORM_SERVICE = new EcheUnSubmitSlideForm();
    /**
     * Page-cache key for the number of pending bills seen at load time; afterDoOperation compares
     * a fresh query against it to detect that the data changed.
     */
    private static final String UNSUBMIT_COUNT = "unsubmit_count";
    /**
     * Error-message threshold for the result dialog's hasMore flag.
     */
    private static final int MAX_ERR_COUNT = 5;

    public int getCount() {
        // A missing or empty cache entry reads as 0; any other value is parsed from the decimal
        // string that setCount writes.
        return HRStringUtils.isEmpty(this.getPageCache().get(UNSUBMIT_COUNT))?0:Integer.parseInt(this.getPageCache().get(UNSUBMIT_COUNT));
    }

    public void setCount(int count) {
        // The page cache holds strings, so the count is stored as its decimal text, e.g. 3 becomes
        // "3".
        this.getPageCache().put(UNSUBMIT_COUNT, count+"");
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        Map<String, Object> slideFormCustomParam = SLIDE_FORM_SERVICE.getSlideFormCustomParam("sucp_unsubmitechelon");
        // The submit-all button is hidden first, so it stays hidden when there are no slide
        // parameters or no pending bills.
        this.getView().setVisible(false, new String[]{"submitall"});
        // Without slide parameters the entry is left empty, and target and pageId are not put in
        // the cache.
        if(CollectionUtils.isEmpty(slideFormCustomParam)){
            return;
        }
        // The "target" parameter must hold a boxed Long for this cast to succeed.
        long targetId = (long) slideFormCustomParam.get("target");
        String pageId = slideFormCustomParam.get("pageId").toString();
        List<Map<String, Object>> allUnSubmit = getAllUnSubmit(targetId);
        // This is the baseline count that afterDoOperation checks against before acting.
        setCount(allUnSubmit.size());
        showEntryEntity(allUnSubmit);
        this.getView().setVisible(!allUnSubmit.isEmpty(), new String[]{"submitall"});
        // Target and page id are cached because later events only reach them through the page
        // cache, not through the slide parameters.
        this.getPageCache().put("target", targetId+"");
        this.getPageCache().put("pageId", pageId);
    }
    // 获取所有待提交的梯队单据
    private List<Map<String,Object>> getAllUnSubmit(long targetId){
        // Flattens each queried bill into a map of ids and display values. It returns an empty
        // list rather than null when the query gives nothing, so callers can always call size().
        EchelonBillApplicationService billService = new EchelonBillApplicationService();
        List<Map<String, Object>> list = new ArrayList<>();
        DynamicObjectCollection echelonUnSubmitDyArr = billService.queryByTargetId(targetId);
        if(echelonUnSubmitDyArr == null || echelonUnSubmitDyArr.isEmpty()){
            return list;
        }
        echelonUnSubmitDyArr.forEach(dy->{
            Map<String, Object> map = new HashMap<>(16);
            // Reference fields are read as their ids through "x.id" paths; the head image is
            // copied as the raw stored object.
            map.put("employee",dy.getLong("employee.id"));
            map.put("echelon",dy.getLong("echelon.id"));
            map.put("fromready",dy.getLong("fromready.id"));
            map.put("toready",dy.getLong("toready.id"));
            map.put("id",dy.getLong("id"));
            map.put("name",dy.getString("employee.name"));
            map.put("number",dy.getString("employee.empnumber"));
            map.put("headimg",dy.get("employee.headsculpture"));
            map.put("type",dy.getString("type"));
            map.put("desc",dy.getString("desc"));
            list.add(map);
        });
        return list;
    }
    // 绑定entry数据
    private void showEntryEntity(List<Map<String, Object>> list) {
        // Old rows are deleted first so that binding again does not duplicate cards, and an
        // empty list leaves no card of a bill that is gone.
        this.getModel().deleteEntryData("entryentity");
        if(HRObjectUtils.isEmpty(list) || list.isEmpty()){
            return;
        }
        CardEntry cardEntry = this.getControl("entryentity");
        // rowIndex[i] is the model row that list entry i is written to.
        int[] rowIndex = this.getModel().batchCreateNewEntryRow("entryentity", list.size());
        for (int i = 0 ;i < list.size();i++){
            this.getModel().setValue("employee", list.get(i).get("employee"), rowIndex[i]);
            this.getModel().setValue("fromready", list.get(i).get("fromready"), rowIndex[i]);
            this.getModel().setValue("toready", list.get(i).get("toready"), rowIndex[i]);
            this.getModel().setValue("id", list.get(i).get("id"), rowIndex[i]);
            this.getModel().setValue("echelon", list.get(i).get("echelon"), rowIndex[i]);
            this.getModel().setValue("type",list.get(i).get("type"),rowIndex[i]);
            // The description is not written to the model; it goes to the card's desclabel control
            // as a per-row custom text property.
            Map<String,Object> textMap = new HashMap<>(1);
            textMap.put("text",list.get(i).get("desc"));
            Map<String,Object> map = new HashMap<>(1);
            map.put("desclabel",textMap);
            cardEntry.setCustomProperties(cardEntry.getKey(),i,map);
            this.getModel().setValue("headimg", list.get(i).get("headimg"), rowIndex[i]);
            this.getModel().setValue("name", list.get(i).get("name"), rowIndex[i]);
            this.getModel().setValue("number", list.get(i).get("number"), rowIndex[i]);
        }
        // The entry is updated in the view so that the values set in code appear on the cards.
        this.getView().updateView("entryentity");
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Clicks on the close vector reach click(), which closes the slide form.
        Vector closeVector = this.getControl("close");
        closeVector.addClickListener(this);
    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String clickKey = source.getKey();
        if("close".equals(clickKey)){
            SLIDE_FORM_SERVICE.closeSlideFormCustomParam("sucp_unsubmitechelon",this.getView());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // 候选人服务
        CandidateApplicationService candidateService = new CandidateApplicationService();
        // 梯队单据服务
        EchelonBillApplicationService billService = new EchelonBillApplicationService();
        // 梯队服务
        EchelonApplicationService echelonService = new EchelonApplicationService();

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // 处理编辑、删除与全部提交业务
        if(afterDoOperationEventArgs.getOperationResult() != null && !afterDoOperationEventArgs.getOperationResult().isSuccess()){
            return;
        }
        Long targetId = Long.parseLong(this.getPageCache().get("target"));
        List<Map<String, Object>> allUnSubmit = getAllUnSubmit(targetId);
        // Stale-data check: if the panel loaded 3 bills and a query now returns 2, it shows a tip
        // on the parent, closes the panel, and handles no operation.
        if(allUnSubmit.size() != getCount()){
            String pageId = this.getPageCache().get("pageId");
            IFormView parentView = SessionManager.getCurrent().getView(pageId);
            parentView.showTipNotification(ResManager.loadKDString("待提交单据数据状态发生变化，请重新进入。", "EchelonUnSubmitShowPlugin_2", "tdc-sucp-formplugin", new Object[0]));
            // The tip was raised on the parent view during this view's request, so the parent's
            // pending actions are sent along with this response.
            this.getView().sendFormAction(parentView);
            SLIDE_FORM_SERVICE.closeSlideFormCustomParam("sucp_unsubmitechelon",this.getView());
            return;
        }

        if("edit".equals(operateKey)){
            clickEdit(targetId);
        }
        if("remove".equals(operateKey)){
            // Remove applies to the card row that is currently selected.
            int current = this.getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject dy = this.getModel().getEntryRowEntity("entryentity", current);
            // 获取单据 id
            Long echelonBillId = dy.getLong("id");
            // The bill is loaded and its candidate restored before the delete, while the bill can
            // still be queried.
            DynamicObject[] bills = billService.query(new QFilter[]{new QFilter("id", "=", echelonBillId)});
            // 恢复候选人 bill
            candidateService.updateCandidateBIllEmpty(bills);
            // 删除待提交梯队单据
            echelonService.deleteUnSubmitEchelonBill(echelonBillId);
            // The panel is refreshed so the deleted card disappears.
            this.getView().invokeOperation("refresh");
        }

        if("submitall".equals(operateKey)){
            // Only bills in status A or G for this target are collected for submission.
            QFilter statusFilter = new QFilter("billstatus","in", Lists.newArrayList("A","G"));
            QFilter targetFilter = new QFilter("target","=", targetId);
            QFilter[] filters = {statusFilter,targetFilter};
            DynamicObject[] billArr = billService.query(filters);
            // On success the parent gets a notification and a refresh. On failure CommonUtil
            // attaches error details to the result, and a summary dialog opens on the parent.
            OperationResult operationResult = echelonService.submitAll(billArr);
            if(operationResult.isSuccess()){
                String pageId = this.getPageCache().get("pageId");
                IFormView parentView = SessionManager.getCurrent().getView(pageId);
                parentView.showSuccessNotification(ResManager.loadKDString("全部提交成功。", "EchelonUnSubmitShowPlugin_0", "tdc-sucp-formplugin", new Object[0]));
                parentView.invokeOperation("refresh");
                this.getView().sendFormAction(parentView);
            }else {
                CommonUtil.setErrorInfoBefore(operationResult,billArr);
                showFinalResultForm(billArr,operationResult);
            }
            // The panel closes whether submission succeeded or failed.
            SLIDE_FORM_SERVICE.closeSlideFormCustomParam("sucp_unsubmitechelon",this.getView());

        }

    }
    // 编辑操作
    private void clickEdit(Long targetId){
        // 获取entry当前行
        int current = this.getModel().getEntryCurrentRowIndex("entryentity");
        // The ids of the selected row are handed to the modal sucp_editunsumbit form, together
        // with the target and the parent page id, so the dialog can act on the same bill and reach
        // the parent page.
        DynamicObject dy = this.getModel().getEntryRowEntity("entryentity", current);
        Long employeeId = dy.getLong("employee");
        Long billId = dy.getLong("id");
        Long fromReadyId = dy.getLong("fromready");
        Long toReadyId = dy.getLong("toready");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("sucp_editunsumbit");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getOpenStyle().setTargetKey("sucp_editunsumbit");
        showParameter.setCustomParam("toready",toReadyId);
        showParameter.setCustomParam("fromready",fromReadyId);
        showParameter.setCustomParam("target",targetId);
        showParameter.setCustomParam("bill",billId);
        showParameter.setCustomParam("employee",employeeId);
        String pageId = this.getPageCache().get("pageId");
        showParameter.setCustomParam("pageId",pageId);
        this.getView().showForm(showParameter);
    }
    // 显示提交最终结果
    private void showFinalResultForm(DynamicObject[] allDyArr,OperationResult operationResult){
        // The success count is the total minus the failed data indexes, e.g. 10 bills with 3 error
        // indexes gives 7 successes and 3 failures.
        int allSize = allDyArr.length;
        int failSize = operationResult.getValidateResult().getErrorDataIndexs().size();
        int successSize = allSize - failSize;
        String opName = ResManager.loadKDString("提交","EchelonUnSubmitShowPlugin_4","tdc-sucp-formplugin",new Object[0]);
        String title = ResManager.loadKDString("共{0}条数据，提交成功{1}条，失败{2}条。","EchelonUnSubmitShowPlugin_3","tdc-sucp-formplugin",new Object[]{allSize,successSize,failSize});
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        List<String> errorMsgList = allErrorOrValidateInfo.stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("bos_operationresult");
        parameters.setShowTitle(true);
        DataEntitySerializerOption option = new DataEntitySerializerOption();
        option.setIncludeComplexProperty(true);
        parameters.setCustomParam("operateName", opName);
        parameters.setCustomParam("errorMsg", errorMsgList);
        // hasMore is true only when there are more than 5 messages, e.g. 6 messages gives true and
        // 5 gives false.
        parameters.setCustomParam("hasMore", errorMsgList.size() > MAX_ERR_COUNT);
        parameters.setCustomParam("title", title);
        // Both this panel and the parent are refreshed before the result dialog opens on the
        // parent view.
        this.getView().invokeOperation("refresh");
        String pageId = this.getPageCache().get("pageId");
        IFormView  parentView = SessionManager.getCurrent().getView(pageId);
        parentView.invokeOperation("refresh");
        parentView.showForm(parameters);
        this.getView().sendFormAction(parentView);
    }
    @Override
    public void customEvent(CustomEventArgs args) {
        super.customEvent(args);
        String key = args.getKey();
        // afterShowSlideBill reloads the panel's data through the refresh operation.
        if("afterShowSlideBill".equals(key)){
            this.getView().invokeOperation("refresh");
        }else if("sideslippingFlex".equals(args.getKey())){
            // When the slide closes, its stored parameters are cleared so the next opening starts
            // without them. The parent then receives an "unsubmit" client callback, which is sent
            // through this view's response.
            SLIDE_FORM_SERVICE.cleanSlideFormCustomParam("sucp_unsubmitechelon");
            String pageId = this.getPageCache().get("pageId");
            IFormView  parentView = SessionManager.getCurrent().getView(pageId);
            parentView.addClientCallBack("unsubmit");
            this.getView().sendFormAction(parentView);
        }

    }
}
