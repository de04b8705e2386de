/*
 * Fills the entryentity grid with the employees tied to one record of the parent form. The sign
 * parameter names a field on the parent view's model. The id of that field's value, plus the
 * parent's adminorg id when sign is "job", goes to OrgService.queryEmpOrgRelByPosList, and each
 * returned employee id becomes a row with the employee's picture.
 */
package kd.tdc.sucp.formplugin.web.keyposition;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.sucp.business.application.external.OrgService;

/**
 * 关键岗位现任者基础表单插件
 */
public final class KeyPositionIncPlugin extends HRDynamicFormBasePlugin {

    /**
     * 数据创建后,加载现任者
     * @param e 事件对象
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        OrgService orgService = new OrgService();
        //获得当前页面的传参
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        //获取所有参数
        Map<String, Object> map = formShowParameter.getCustomParams();
        //获取父页面的传参
        String sign = (String) map.get("sign");
        //依据上面拿到的sign(当前页面要显示什么),来获取父页面入参
        DynamicObject dy = (DynamicObject) this.getView().getParentView().getModel().getValue(sign);
        //如果dy等于null,就退出查询
        if(Objects.isNull(dy))
            return;
        // The form must be opened from a parent view holding a base-data field named by sign; when
        // that field is empty, no query runs and the grid stays as created.
        List<Long> signList = Collections.singletonList(dy.getLong("id"));
        Long adminorgId = null;
        //依据sign查询
       if(sign.equals("job")){
           // For sign "job" the query is also narrowed by the parent's adminorg; with no adminorg,
           // null is passed just as for any other sign, and each branch returns after its own
           // query, so only one query runs.
           DynamicObject adminorg = (DynamicObject) this.getView().getParentView().getModel().getValue("adminorg");
           if(Objects.nonNull(adminorg))
                adminorgId = adminorg.getLong("id");
           List<Long> list = orgService.queryEmpOrgRelByPosList(sign, signList, adminorgId);
           if(!CollectionUtils.isEmpty(list))
               this.showEntryEntity(list);
           return;
       }
        List<Long> list = orgService.queryEmpOrgRelByPosList(sign, signList, null);
        if(!CollectionUtils.isEmpty(list))
            this.showEntryEntity(list);
    }

    /**
     * 明细分录渲染
     * @param list 数据
     */
    private void showEntryEntity(List<Long> list) {
        // An empty result leaves the grid untouched; otherwise the existing rows are cleared and
        // one row is created per employee id, in list order.
        if (HRObjectUtils.isEmpty(list) || list.isEmpty()) {
            return;
        }
        this.getModel().deleteEntryData("entryentity");
        int[] rowIndex = this.getModel().batchCreateNewEntryRow("entryentity", list.size());
        for (int i= 0 ; i < list.size(); i++) {
            // The picture is copied from the employee's headsculpture, so the employee has to be
            // set on the row before it is read back.
            this.getModel().setValue("employee", list.get(i), rowIndex[i]);
            DynamicObject dynamicObject  = (DynamicObject) this.getModel().getValue("employee", i);
            this.getModel().setValue("picture", dynamicObject.get("headsculpture"), rowIndex[i]);
        }
    }
}
