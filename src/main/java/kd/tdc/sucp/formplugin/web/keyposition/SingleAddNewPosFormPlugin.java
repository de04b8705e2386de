/*
 * Backs a child form for entering one proposed new position: it is filled from a row its parent
 * serialized, checks the position number for duplicates before saving, and hands the saved values
 * back to the parent. The parent passes custom params addpos, a Base64-serialized entry row, and
 * also passes dbindex when an existing row is being edited rather than added. beforeBindData fills
 * the model and caches the linked record id under page cache key addpos. beforeDoOperation may
 * cancel the save. afterDoOperation returns the fields, that id, dbindex and the page id, then
 * closes the form.
 */
package kd.tdc.sucp.formplugin.web.keyposition;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.util.SerializationUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.sucp.business.application.service.IKeyPositionApplicationService;

public final class SingleAddNewPosFormPlugin extends HRDataBaseEdit {

    private static final Log LOG = LogFactory.getLog(SingleAddNewPosFormPlugin.class);

    /**
     * Operation key that carries all the validation and return logic in the before and after
     * hooks; other operations only reach the base class.
     */
    private static final String SAVEANDNEW_OP = "saveandnew";

    public SingleAddNewPosFormPlugin() {
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customMap = formShowParameter.getCustomParams();
        // With no custom params the form opens blank and nothing is written to the page cache, so
        // the id returned later is 0.
        if (!CollectionUtils.isEmpty(customMap)) {
            initData(customMap);
        }
    }

    /**
     * Two passes fill the same six fields: first from the linked record under addposhistory, then
     * from the row's own addpos* fields. The row's values are therefore what the form ends with,
     * even when one of them is empty.
     */
    private void initData(Map<String, Object> customMap) {
        String posJson = (String)customMap.get("addpos");
// 反序列化父页面传入的分录数据
        DynamicObject entry = (DynamicObject)SerializationUtils.deSerializeFromBase64(posJson);
        // A null result, such as when addpos is absent, leaves the form unfilled.
        if(entry != null) {
            DynamicObject pos = entry.getDynamicObject("addposhistory");
            if(Objects.nonNull(pos)){
                //岗位id
                String addposId = String.valueOf(pos.getLong("id"));
                // Kept in the page cache because afterDoOperation runs in a later event and reads
                // the id back from there.
                getPageCache().put("addpos", addposId);
                //归属组织
                this.getModel().setValue("adminorg", HRDyObjectPropUtil.getId(pos.getDynamicObject("adminorg")));
                //岗位编码
                this.getModel().setValue("number", pos.getString("number"));
                //岗位名称
                this.getModel().setValue("name", pos.getLocaleString("name"));
                //增设时间
                this.getModel().setValue("addtime", pos.getDate("addtime"));
                //岗位类别
                this.getModel().setValue("postype", HRDyObjectPropUtil.getId(pos.getDynamicObject("postype")));
                //职位
                this.getModel().setValue("job", HRDyObjectPropUtil.getId(pos.getDynamicObject("job")));
            }

            //归属组织
            this.getModel().setValue("adminorg", HRDyObjectPropUtil.getId(entry.getDynamicObject("addposadminorg")));
            //岗位编码
            this.getModel().setValue("number", entry.getString("addposnumber"));
            //岗位名称
            this.getModel().setValue("name", entry.getString("addposname"));
            //增设时间
            this.getModel().setValue("addtime", entry.getDate("addpostime"));
            //岗位类别
            this.getModel().setValue("postype", HRDyObjectPropUtil.getId(entry.getDynamicObject("addpostype")));
            //职位
            this.getModel().setValue("job", HRDyObjectPropUtil.getId(entry.getDynamicObject("addposjob")));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Used below to look up an enabled stored position that has the same number.
        IKeyPositionApplicationService keyPositionService = IKeyPositionApplicationService.getInstance();
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case SAVEANDNEW_OP:
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                Map<String, Object> customMap = formShowParameter.getCustomParams();
                // A null dbindex means a new row is being added; a value means an existing parent
                // row is being edited.
                Integer index = (Integer) customMap.get("dbindex");
                DynamicObject entity = this.getModel().getDataEntity();
                IFormView parent = this.getView().getParentView();
                // Numbers already used in the parent's entry grid form the in-form half of the
                // duplicate check; the stored records are the other half.
                DynamicObjectCollection dys = parent.getModel().getEntryEntity("addposhistoryentry");
                List<String> addposNumbers = dys.stream().map(o -> o.getString("addposnumber"))
                        .collect(Collectors.toList());
                String number = entity.getString("number");
                QFilter numberQFilter = new QFilter("number", "=", number);
                QFilter enableQFilter = new QFilter("enable", "=", "1");
                // The query runs before the branch so both cases can use it; newDy is non-null
                // when an enabled record with this number exists.
                DynamicObject newDy = keyPositionService.qfilterAddPosQuery("id,number,name,adminorg,addtime,job,postype", new QFilter[]{numberQFilter, enableQFilter});
                if (index == null) {
                    // When adding, a match in the parent grid or among enabled stored records
                    // cancels the save with a tip. For example, number P01 already in the grid is
                    // rejected by this first check alone.
                    if (addposNumbers.contains(entity.getString("number"))) {
                        args.setCancel(true);
                        this.getView().showTipNotification(ResManager.loadKDString("该关键岗位已创建相同的拟增设岗位，无需重复添加。", "SingleAddNewPosFormPlugin_0", "tdc-sucp-formplugin", new Object[0]));
                        return;
                    }
                    if (Objects.nonNull(newDy)) {
                        args.setCancel(true);
                        this.getView().showTipNotification(ResManager.loadKDString("拟增设岗位编码不能重复。", "SingleAddNewPosFormPlugin_1", "tdc-sucp-formplugin", new Object[0]));
                        return;
                    }
                } else {
                    String posJson = (String)customMap.get("addpos");
// 反序列化父页面传入的分录数据
                    DynamicObject currentEntity = (DynamicObject)SerializationUtils.deSerializeFromBase64(posJson);
                    // When editing, keeping the row's own number passes even though it is in the
                    // grid (P01 stays P01). Changing to another number already in the grid is
                    // rejected. A number outside the grid is rejected only if an enabled stored
                    // record has it.
                    if (addposNumbers.contains(entity.getString("number")) && !currentEntity.getString("addposnumber").equals(entity.getString("number"))) {
                        args.setCancel(true);
                        this.getView().showTipNotification(ResManager.loadKDString("该关键岗位已创建相同的拟增设岗位，无需重复添加。", "SingleAddNewPosFormPlugin_0", "tdc-sucp-formplugin", new Object[0]));
                    } else if (!addposNumbers.contains(entity.getString("number")) && Objects.nonNull(newDy)) {
                        args.setCancel(true);
                        this.getView().showTipNotification(ResManager.loadKDString("拟增设岗位编码不能重复。", "SingleAddNewPosFormPlugin_1", "tdc-sucp-formplugin", new Object[0]));
                        return;
                    }
                }
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        switch (args.getOperateKey()) {
            case SAVEANDNEW_OP:
                // Only a successful save sends data back; a failed one leaves the form open for
                // correction.
                if (args.getOperationResult().isSuccess()) {
                    DynamicObject entity = this.getModel().getDataEntity();
                    Map<String, Object> returnData = new HashMap(16);
                    String addpos = this.getPageCache().get("addpos");
                    // Falls back to 0 when no linked record id was cached, for example when the
                    // row had no addposhistory record or no params were passed.
                    returnData.put("addpos", HRStringUtils.isEmpty(addpos) ? 0L : Long.parseLong(addpos));
                    //归属组织
                    returnData.put("adminorg", HRDyObjectPropUtil.getId(entity.getDynamicObject("adminorg")));
                    //岗位编码
                    returnData.put("number", entity.getString("number"));
                    //岗位名称
                    returnData.put("name", entity.getString("name"));
                    //增设时间
                    returnData.put("addtime", entity.getDate("addtime"));
                    //岗位类别
                    returnData.put("postype", HRDyObjectPropUtil.getId(entity.getDynamicObject("postype")));
                    //职位
                    returnData.put("job", HRDyObjectPropUtil.getId(entity.getDynamicObject("job")));
                    FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                    Integer index = (Integer)formShowParameter.getCustomParam("dbindex");
                    // dbindex goes back only if the parent sent it, which gives the parent the
                    // same new-versus-edit signal that beforeDoOperation used.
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
}
