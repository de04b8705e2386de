/*
 * Provides a single-job add form that prefills "job" and "adminorg" from the opener's custom
 * params. The job F7 excludes the ids given in "existIds". Whenever job or adminorg changes, the
 * form re-shows "sucp_keyposinc" inside the "incflex" container. After a successful "saveandadd",
 * it returns the job, the adminorg, an optional "dbindex" and this page's id to the parent, then
 * closes.
 */
package kd.tdc.sucp.formplugin.web.keyposition;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public final class SingleAddJobFormPlugin extends HRDataBaseEdit implements BeforeF7SelectListener {

    private static final Log LOG = LogFactory.getLog(SingleAddJobFormPlugin.class);

    /**
     * 保存并新建
     */
    private static final String SAVEANDADD_OP = "saveandadd";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // This form listens to both F7s, but beforeF7Select filters only the job one.
        BasedataEdit job = this.getControl("job");
        job.addBeforeF7SelectListener(this);

        BasedataEdit adminorg = this.getControl("adminorg");
        adminorg.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customMap = formShowParameter.getCustomParams();

        // With no custom params, nothing is prefilled and no embedded form is shown at bind time.
        if (!CollectionUtils.isEmpty(customMap)) {
            initData(customMap);
        }
    }

    private void initData(Map<String, Object> customMap) {
        Long job = (Long) customMap.get("job");
        // "job" must already be a Long because it is cast. "adminorg" goes through toString and
        // parseLong, so a Long and a numeric String both work.
        Long adminOrg = customMap.get("adminorg") == null ? null :  Long.parseLong(customMap.get("adminorg").toString()) ;
        this.getModel().setValue("job", job);
        this.getModel().setValue("adminorg", adminOrg);
        // The embedded form is shown on open only when a job was supplied.
        if (Objects.nonNull(customMap.get("job"))){
            this.showIncForm();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        switch (args.getOperateKey()) {
            //保存并新建
            case SAVEANDADD_OP:
                if (args.getOperationResult().isSuccess()) {
                    Map<String, Object> returnData = new HashMap<>(16);

                    DynamicObject jobDy = this.getModel().getDataEntity().getDynamicObject("job");
                    returnData.put("job", jobDy);

                    DynamicObject adminorgdDy = this.getModel().getDataEntity().getDynamicObject("adminorg");
                    returnData.put("adminorg", adminorgdDy);

                    FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                    // "dbindex" is passed back only when the opener supplied it, and "pageId" lets
                    // the parent tell which child page returned the data.
                    Integer index = (Integer) formShowParameter.getCustomParam("dbindex");
                    if (index != null) {
                        returnData.put("dbindex",index);
                    }
                    returnData.put("pageId", this.getView().getPageId());
                    getView().returnDataToParent(returnData);
                    getView().close();
                }
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if (name.equals("job")) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Map<String, Object> customMap = formShowParameter.getCustomParams();
            // Jobs whose ids appear in "existIds" are filtered out of the job F7.
            if (!CollectionUtils.isEmpty(customMap) && customMap.get("existIds") != null) {
                List<Long> idList = (List<Long>)customMap.get("existIds");
                beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "not in", idList));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case "job":
            case "adminorg":
                this.showIncForm();
                break;
            default:
                break;
        }
    }


    /**
     * Shows "sucp_keyposinc" in the "incflex" container in view status, with "sign" set to "job".
     * Each call builds a fresh show parameter.
     */
    private void showIncForm() {
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.InContainer);
        fsp.getOpenStyle().setTargetKey("incflex");
        fsp.setStatus(OperationStatus.VIEW);
        fsp.setFormId("sucp_keyposinc");
        Map<String, Object> map = new HashMap<>(1);
        map.put("sign", "job");
        fsp.setCustomParams(map);
        fsp.setSendToClient(false);
        fsp.getPageId();
        getView().showForm(fsp);
    }
}
