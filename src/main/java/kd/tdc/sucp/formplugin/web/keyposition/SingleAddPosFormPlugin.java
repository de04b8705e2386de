/*
 * Backs a child form where a user picks one key position and sends it back to the parent. The
 * parent may preselect a position through the custom param position and exclude already-used
 * positions through existIds, which beforeF7Select turns into a not-in filter on the lookup.
 * Whenever a position is set, at open or on change, a view-status sucp_keyposinc form is shown
 * inside the incflex container. After a successful saveandadd, the chosen position record, dbindex
 * if given and the page id go back to the parent, and the form closes.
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

public final class SingleAddPosFormPlugin extends HRDataBaseEdit implements BeforeF7SelectListener {

    private static final Log LOG = LogFactory.getLog(KeyPositionEdit.class);

    private static final String SAVEANDADD_OP = "saveandadd";

    public SingleAddPosFormPlugin() {
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 监听关键岗位字段
        BasedataEdit pos = this.getControl("position");
        pos.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customMap = formShowParameter.getCustomParams();
        if (!CollectionUtils.isEmpty(customMap)) {
            initData(customMap);
        }
    }

    private void initData(Map<String, Object> customMap) {
        // The preselected id is written into the model even when it is null, but the embedded form
        // is shown only when an id was actually passed.
        Long pos = (Long) customMap.get("position");
        this.getModel().setValue("position", pos);
        if(Objects.nonNull(customMap.get("position"))){
            //在 incflex 容器中展示子页面
            showIncForm();
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        switch (args.getOperateKey()) {
            case SAVEANDADD_OP:
                if (args.getOperationResult().isSuccess()) {
                    Map<String, Object> returnData = new HashMap(16);
                    // The whole position record, not just its id, is returned to the parent.
                    DynamicObject dy = this.getModel().getDataEntity().getDynamicObject("position");
                    returnData.put("position", dy);
                    FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                    Integer index = (Integer)formShowParameter.getCustomParam("dbindex");
                    // dbindex is echoed back only when the parent supplied it.
                    if (index != null) {
                        returnData.put("dbindex", index);
                    }
                    returnData.put("pageId", this.getView().getPageId());
                    this.getView().returnDataToParent(returnData);
                    this.getView().close();
                }
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent){
        String name = beforeF7SelectEvent.getProperty().getName();
        if(name.equals("position")){
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Map<String, Object> customMap = formShowParameter.getCustomParams();
            // Without existIds no filter is added, so every position is offered. With it, its
            // ids are hidden; for example, existIds [3, 7] leaves 3 and 7 out of the list.
            if(!CollectionUtils.isEmpty(customMap) && customMap.get("existIds") != null){
                List<Long> idList = (List) customMap.get("existIds");
                beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "not in", idList));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e){
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case "position":
                // Reloads the embedded form so it matches the newly chosen position.
                showIncForm();
                break;
        }
    }

    /**
     * Opens sucp_keyposinc in view status inside the incflex container and passes sign=position as
     * its only custom param.
     */
    private void showIncForm() {
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.InContainer);
        fsp.getOpenStyle().setTargetKey("incflex");
        fsp.setStatus(OperationStatus.VIEW);
        fsp.setFormId("sucp_keyposinc");
        Map<String, Object> map = new HashMap(1);
        map.put("sign", "position");
        fsp.setCustomParams(map);
        fsp.setSendToClient(false);
        fsp.getPageId();
        this.getView().showForm(fsp);
    }

}
