/*
 * Edits a pending succession bill before it is submitted, in a form opened with the bill, target,
 * employee and pageId custom parameters. beforeBindData loads the bill and caches the ids and the
 * bill type in the page cache. It shows only the fields for that type (nominate, adjust or remove)
 * and fills them from the bill. Save and submit both rebuild the bill through geneUpdateBill,
 * which reloads it by the cached id and copies back the fields for its type, and then run the save
 * or submit operation. On success the parent view is refreshed and notified and this form closes;
 * on failure the operation result is shown and the form stays open.
 */
package kd.tdc.sucp.formplugin.web.echelon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.sucp.business.application.formservice.EcheUnSubmitSlideForm;
import kd.tdc.sucp.business.application.service.echelon.EchelonApplicationService;
import kd.tdc.sucp.business.application.service.echelon.EchelonBillApplicationService;
import kd.tdc.sucp.common.constants.echelon.EchelonBase;
import kd.tdc.sucp.common.enums.BillTypeEnum;
import kd.tdc.tdcs.bussiness.application.formservice.slideform.ISlideFormService;

/**
 * @Description 待提交单据的详情编辑(暂存/提交)
 */
public final class EchelonEditUnSubmitShowPlugin extends HRDynamicFormBasePlugin implements RowClickEventListener,
        ClickListener, BeforeF7SelectListener {
    /**
     * Shared by all instances of the plugin. After a successful submit it closes the slide form
     * keyed sucp_unsubmitechelon on the parent view.
     */
    private static final ISlideFormService SLIDE_FORM_SERVICE = new EcheUnSubmitSlideForm();

    /**
     * These keys name form fields. Target and pageId are also used as page cache keys, so the
     * cache and the model share the same names.
     */
    private static final String FILED_TYPE = "type";
    private static final String FILED_TARGET = "target";
    private static final String FILED_REMOVE_TYPE = "removetype";
    private static final String FILED_REMOVE_DETAIL = "removedetail";
    private static final String FILED_ADD_DETAIL = "adddetail";
    private static final String FILED_RECOMMEND = "recommend";
    private static final String FILED_TO_READY = "toready";
    private static final String FILED_ADJUST_REASON = "adjustreason";
    private static final String FILED_REMOVE_REASON = "removereason";
    private static final String FILED_RESULT = "result";
    private static final String PAGE_ID = "pageId";

    /**
     * Requires the target and bill custom parameters, because they are unboxed into long. Employee
     * may be absent, in which case the string "null" is cached. The bill is loaded here only for
     * display; the cached bill id lets geneUpdateBill reload it later. The type matches at most
     * one enum number, so at most one branch runs. A type that matches none hides nothing and
     * fills no type-specific field.
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        EchelonBillApplicationService billService = new EchelonBillApplicationService();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        long targetId = (Long) formShowParameter.getCustomParam(FILED_TARGET);
        long billId = (Long) formShowParameter.getCustomParam("bill");
        Long employeeId = (Long) formShowParameter.getCustomParam("employee");
        String pageId = (String) formShowParameter.getCustomParam(PAGE_ID);
        DynamicObject billDy = billService.load(billId);
        // 将bill,employee放入缓存
        this.getPageCache().put("employee", employeeId + "");
        // Every value is stored as a string, so readers such as geneUpdateBill and beforeF7Select
        // parse it back with Long.parseLong.
        this.getPageCache().put(FILED_TARGET, targetId + "");
        this.getPageCache().put("bill", billId + "");
        this.getPageCache().put(PAGE_ID, pageId);
        this.getView().getModel().setValue(FILED_TARGET, targetId);
        this.getModel().setValue(FILED_TARGET, targetId);
        // type
        String type = billDy.getString(FILED_TYPE);
        this.getPageCache().put(FILED_TYPE, type);
        this.getModel().setValue(FILED_TYPE, type);

        //提名
        if (BillTypeEnum.NOMINATE.getNumber().equals(type)) {
            // Nominate bills hide the remove and adjust fields. The add-detail text is built from
            // a localized template with the employee name as {0} and the to-ready name as {1}, and
            // is then made read-only.
            this.getView().setVisible(Boolean.FALSE, new String[]{FILED_REMOVE_TYPE, FILED_REMOVE_REASON,
                    FILED_REMOVE_DETAIL, FILED_ADJUST_REASON, FILED_TO_READY});
            this.getModel().setValue(FILED_RECOMMEND, billDy.getString("nominateop"));
            this.getModel().setValue(FILED_RESULT, billDy.getString("nominateresult"));
            String addDetail = ResManager.loadKDString("{0}\u88ab\u63d0\u540d\u81f3{1}", "EchelonEditUnSubmitShowPlugin_4",
                    "tdc-sucp-formplugin", new Object[]{billDy.getString("employee.name"), billDy.getString("toready.name")});
            this.getModel().setValue(FILED_ADD_DETAIL, addDetail);
            this.getView().setEnable(Boolean.FALSE, new String[]{FILED_ADD_DETAIL});
        }

        //调整
        if (BillTypeEnum.ADJUST.getNumber().equals(type)) {
            // Adjust bills show the to-ready field preset to the bill's current value. The source
            // ready id is cached as fromready so that beforeF7Select can exclude it from the
            // choices.
            this.getView().setVisible(Boolean.FALSE, new String[]{FILED_REMOVE_TYPE, FILED_REMOVE_REASON,
                    FILED_REMOVE_DETAIL, FILED_RECOMMEND, FILED_ADD_DETAIL});
            this.getModel().setValue(FILED_ADJUST_REASON, billDy.getString("adjustop"));
            this.getModel().setValue(FILED_TO_READY, billDy.get("toready"));
            this.getModel().setValue(FILED_RESULT, billDy.getString("adjustresult"));
            this.getPageCache().put("fromready", billDy.getLong("fromready_id") + "");
        }

        //移除
        if (BillTypeEnum.REMOVE.getNumber().equals(type)) {
            // Remove bills set the remove type by its id and make the remove detail read-only, so
            // the user can change only the type, the reason and the result.
            this.getView().setVisible(Boolean.FALSE, new String[]{FILED_ADJUST_REASON, FILED_TO_READY, FILED_RECOMMEND, FILED_ADD_DETAIL});
            this.getModel().setValue(FILED_REMOVE_TYPE, billDy.getLong("removetype_id"));
            this.getModel().setValue(FILED_REMOVE_REASON, billDy.getString("removeop"));
            this.getModel().setValue(FILED_REMOVE_DETAIL, billDy.getString("removedetail"));
            this.getView().setEnable(Boolean.FALSE, new String[]{FILED_REMOVE_DETAIL});
            this.getModel().setValue(FILED_RESULT, billDy.getString("removeresult"));
        }
    }

    /**
     * The save and submit buttons are routed to click. The two base-data fields are routed to
     * beforeF7Select so their lookups can be narrowed.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        Button saveButton = this.getControl("save");
        saveButton.addClickListener(this);
        Button submitButton = this.getControl("submit");
        submitButton.addClickListener(this);
        BasedataEdit toReady = this.getControl(FILED_TO_READY);
        toReady.addBeforeF7SelectListener(this);
        BasedataEdit removeType = this.getControl(FILED_REMOVE_TYPE);
        removeType.addBeforeF7SelectListener(this);
    }

    /**
     * Dispatches on the control key. Any other control that raises a click only reaches the
     * superclass.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String clickKey = source.getKey();
        // An adjust bill needs its to-ready level, as on the adjust form, before it is rebuilt.
        if (("save".equals(clickKey) || "submit".equals(clickKey))
                && BillTypeEnum.ADJUST.getNumber().equals(this.getPageCache().get(FILED_TYPE))
                && HRObjectUtils.isEmpty(this.getModel().getValue(FILED_TO_READY))) {
            this.getView().showTipNotification(ResManager.loadKDString("\u672a\u586b\u5199\u5fc5\u5f55\u5b57\u6bb5\u3002",
                    "EchelonEditUnSubmitShowPlugin_5", "tdc-sucp-formplugin", new Object[0]));
            return;
        }
        if ("save".equals(clickKey)) {
            clickSave();
        }
        if ("submit".equals(clickKey)) {
            clickSubmit();
        }
    }

    /**
     * 暂存
     */
    private void clickSave() {
        EchelonApplicationService echelonService = new EchelonApplicationService();
        // Only the rebuilt bill is passed to the save operation, so the stored bill changes only
        // in the fields geneUpdateBill copied for its type.
        OperationResult operationResult = echelonService.invokeSave(new DynamicObject[]{this.geneUpdateBill()}, null);
        // On failure the messages are shown in this form and it stays open, so the user can
        // correct the fields and try again.
        if (!operationResult.isSuccess()) {
            this.getView().showOperationResult(operationResult);
            return;
        }
        // The parent is refreshed first so its list reflects the saved bill. sendFormAction is
        // needed for the refresh invoked on the parent to reach the client from this view's
        // request.
        this.getView().getParentView().invokeOperation("refresh");
        this.getView().sendFormAction(this.getView().getParentView());
        String tips = ResManager.loadKDString("\u5df2\u4e3a\u60a8\u6682\u5b58\u5355\u636e\uff0c\u8bf7\u8fdb\u5165\u5f85\u63d0\u4ea4\u5019\u9009\u4eba\u64cd\u4f5c\u63d0\u4ea4\u3002", "EchelonEditUnSubmitShowPlugin_1",
                "tdc-sucp-formplugin", new Object[0]);
        // The notification is shown on the parent, because this form closes right after.
        this.getView().getParentView().showSuccessNotification(tips);

        this.getView().sendFormAction(this.getView().getParentView());
        this.getView().close();
    }

    /**
     * 提交
     */
    private void clickSubmit() {
        // Same flow as clickSave, but it uses the submit operation and also refreshes the page
        // identified by the cached pageId.
        EchelonApplicationService echelonService = new EchelonApplicationService();
        OperationResult operationResult = echelonService.invokeSubmit(new DynamicObject[]{this.geneUpdateBill()}, null);
        if (!operationResult.isSuccess()) {
            this.getView().showOperationResult(operationResult);
            return;
        }
        // The parent's slide form is closed before the parent is refreshed.
        SLIDE_FORM_SERVICE.closeSlideFormCustomParam("sucp_unsubmitechelon", this.getView().getParentView());
        this.getView().getParentView().invokeOperation("refresh");
        this.getView().sendFormAction(this.getView().getParentView());
        String tips = ResManager.loadKDString("\u63d0\u4ea4\u6210\u529f\u3002", "EchelonEditUnSubmitShowPlugin_3", "tdc-sucp-formplugin",
                new Object[0]);
        this.getView().getParentView().showSuccessNotification(tips);

        // pageId came from the custom parameters in beforeBindData. That page is looked up in the
        // current session, refreshed, and its actions are sent explicitly, as with the parent.
        String pageId = this.getPageCache().get(PAGE_ID);
        IFormView parentView = SessionManager.getCurrent().getView(pageId);
        parentView.invokeOperation("refresh");
        this.getView().sendFormAction(parentView);
        this.getView().close();
    }

    /**
     * 生成更新单据
     */
    private DynamicObject geneUpdateBill() {
        // Reloads the bill from storage by the cached id instead of reusing the object loaded in
        // beforeBindData. It then overwrites only the fields for the bill's type from the model;
        // all other fields keep their stored values.
        EchelonBillApplicationService billService = new EchelonBillApplicationService();
        long billId = Long.parseLong(this.getPageCache().get("bill"));
        DynamicObject bill = billService.load(billId);

        // The type is read from the reloaded bill, not from the page cache.
        String type = bill.getString(FILED_TYPE);
        if (BillTypeEnum.NOMINATE.getNumber().equals(type)) {
            bill.set("nominateop", this.getModel().getValue(FILED_RECOMMEND));
            bill.set("nominateresult", this.getModel().getValue(FILED_RESULT));
        }
        if (BillTypeEnum.ADJUST.getNumber().equals(type)) {
            bill.set("adjustop", this.getModel().getValue(FILED_ADJUST_REASON));
            bill.set("toready", this.getModel().getValue(FILED_TO_READY));
            bill.set("adjustresult", this.getModel().getValue(FILED_RESULT));
            // 描述-变动
            String desc = billService.geneDescByType(BillTypeEnum.ADJUST.getNumber(), "", ((DynamicObject) this.getModel().getValue(FILED_TO_READY)).getString("name"));
            bill.set("adjustdetail", desc);
            bill.set("desc", desc);
        }
        if (BillTypeEnum.REMOVE.getNumber().equals(type)) {
            // Remove type is written as the model's base-data value, while the reason, detail and
            // result are copied as plain values.
            bill.set("removetype", this.getModel().getValue(FILED_REMOVE_TYPE));
            bill.set("removeop", this.getModel().getValue(FILED_REMOVE_REASON));
            bill.set("removedetail", this.getModel().getValue(FILED_REMOVE_DETAIL));
            bill.set("removeresult", this.getModel().getValue(FILED_RESULT));
        }
        return bill;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        // fromready is cached only for adjust bills, and the to-ready field is hidden for nominate
        // and remove bills, so this branch is reached with the key present. For example, a bill
        // moving from ready id 10 gets the filter id not in [10], so the current ready cannot be
        // picked as the target.
        if (FILED_TO_READY.equals(name)) {
            List<QFilter> qFilterList = new ArrayList<>();
            long readyId = Long.parseLong(this.getPageCache().get("fromready"));
            qFilterList.add(new QFilter("id", "not in", Collections.singletonList(readyId)));
            beforeF7SelectEvent.setCustomQFilters(qFilterList);
        }
        if (FILED_REMOVE_TYPE.equals(name)) {
            List<QFilter> qFilterList = new ArrayList<>();
            // The remove-type lookup lists only the two ids from EchelonBase, TRANSFER_ID and
            // ELIMINATE_ID.
            List<Long> showRemoveType = Arrays.asList(EchelonBase.TRANSFER_ID,EchelonBase.ELIMINATE_ID);
            qFilterList.add(new QFilter("id", "in", showRemoveType));
            beforeF7SelectEvent.setCustomQFilters(qFilterList);
        }
    }
}
