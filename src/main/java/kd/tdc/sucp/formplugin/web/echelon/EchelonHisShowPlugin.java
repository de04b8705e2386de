/*
 * Fills a read-only list of change-history rows in a slide form, either for one employee or for
 * one target list. Which of the two is decided by the custom parameters stored under the slide
 * form key sucp_echehisshow. beforeBindData reads those parameters and loads the history records
 * through the history service. getAllHisList turns each record into a map of display values, and
 * showEntryEntity writes the maps into the entryentity rows. The close control and the
 * sideslippingFlex custom event close or clean the stored parameters under the same key, and
 * afterShowSlideBill refreshes the view.
 */
package kd.tdc.sucp.formplugin.web.echelon;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.sucp.business.application.formservice.EcheUnSubmitSlideForm;
import kd.tdc.sucp.business.application.service.echelon.EchelonHisApplicationService;
import kd.tdc.sucp.common.constants.echelon.EchelonHisCardInfo;
import kd.tdc.sucp.common.enums.ChangeTypeEnum;
import kd.tdc.tdcs.bussiness.application.formservice.slideform.ISlideFormService;

/**
 * @Description 查看人员或清单的历史变动记录
 */
public final class EchelonHisShowPlugin extends HRDynamicFormBasePlugin implements RowClickEventListener, ClickListener, EchelonHisCardInfo {
    /**
     * Holds slide form parameters by form key. This class reads, closes and cleans them only under
     * sucp_echehisshow.
     */
    private static final ISlideFormService slideFormService = new EcheUnSubmitSlideForm();

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        Map<String, Object> slideFormCustomParam = slideFormService.getSlideFormCustomParam("sucp_echehisshow");
        // When no parameters are stored, the entry is left untouched.
        if (CollectionUtils.isEmpty(slideFormCustomParam)) {
            return;
        }
        // An employee parameter takes precedence; on that path the target id is neither read nor
        // cached.
        if (Objects.nonNull(slideFormCustomParam.get("employee"))) {
            long employeeId = (long)slideFormCustomParam.get("employee");
            List<Map<String,Object>> allHis = getAllHisByEmployeeId(employeeId);
            showEntryEntity(allHis);
            return;
        }
        // Without an employee, a target parameter is required, since it is cast to long. The
        // target id is cached as a string only on this path.
        long targetId = (long)slideFormCustomParam.get("target");
        List<Map<String,Object>> allHis = getAllHis(targetId);
        showEntryEntity(allHis);
        this.getPageCache().put("target", targetId + "");
    }

    /**
     * 该人员的全部盘点历史
     * @param employeeId 人员
     */
    private List<Map<String, Object>> getAllHisByEmployeeId(long employeeId) {
        EchelonHisApplicationService hisService = new EchelonHisApplicationService();
            List<Map<String,Object>> list = new ArrayList<>();
        // The form's permission app id is passed to the service together with the employee id.
        DynamicObject[] hisDyArr = hisService.listEmployeeHis(employeeId,this.getView().getFormShowParameter().getCheckRightAppId()) ;
        if (hisDyArr == null || hisDyArr.length == 0){
            return list;
        }

        //拼装展示信息
        getAllHisList(list, hisDyArr);
        return list;
    }

    /**
     * 某个清单的全部历史
     * @param targetId 清单id
     */
    private List<Map<String, Object>> getAllHis(long targetId) {
        EchelonHisApplicationService hisService = new EchelonHisApplicationService();
        List<Map<String,Object>> list = new ArrayList<>();
        DynamicObject[] hisDyArr = hisService.listTargetHis(targetId);
        // A null or empty result gives an empty list, which showEntryEntity then ignores.
        if (hisDyArr == null || hisDyArr.length == 0){
            return list;
        }

        //拼装展示信息
        getAllHisList(list, hisDyArr);
        return list;
    }

    private void getAllHisList(List<Map<String, Object>> list, DynamicObject[] hisDyArr) {
        // Records are converted in array order. An unknown change-type number gives an empty type
        // text instead of failing.
        for (int i = 0; i < hisDyArr.length; i++) {
            DynamicObject dy = hisDyArr[i];
            Map<String,Object> map = new HashMap<>();
            String changeTypeNumber = dy.getString("changetype");
            ChangeTypeEnum changeTypeEnum = ChangeTypeEnum.getEnumByNumber(changeTypeNumber);
            if (changeTypeEnum != null){
                map.put("type",changeTypeEnum.getTitle().getDescription());
            } else {
                map.put("type","");
            }
            map.put("name", dy.getString("description"));

            // createtime is stored as formatted text yyyy-MM-dd HH:mm:ss, and the creator's name
            // and number are read through the creator reference.
            Date createTime = dy.getDate("createtime");
            map.put("createtime", HRDateTimeUtils.format(createTime, "yyyy-MM-dd HH:mm:ss"));
            map.put("creator", dy.get("creator.name"));
            map.put("creatornumber", dy.get("creator.number"));
            // Counts down to zero by position. For three records the values are 2, 1 and 0, so
            // only the last row gets 0.
            map.put("isshowtimeaxis", hisDyArr.length - 1 - i);
            list.add(map);
        }
    }

    /**
     * 将历史记录写入分录entryentity中
     */
    private void showEntryEntity(List<Map<String, Object>> list) {
        // An empty result returns before deleteEntryData, so any existing rows remain.
        if (HRObjectUtils.isEmpty(list) || list.isEmpty()) {
            return;
        }
        this.getModel().deleteEntryData("entryentity");
        // Rows are created in one batch and filled through the returned indexes, which keeps the
        // list order.
        int[] rowIndex = this.getModel().batchCreateNewEntryRow("entryentity", list.size());
        for (int i = 0; i < list.size(); i++) {
            this.getModel().setValue("type", list.get(i).get("type"), rowIndex[i]);
            this.getModel().setValue("name", list.get(i).get("name"), rowIndex[i]);
            this.getModel().setValue("createtime", list.get(i).get("createtime"), rowIndex[i]);
            this.getModel().setValue("creator", list.get(i).get("creator"), rowIndex[i]);
            this.getModel().setValue("creatornumber", list.get(i).get("creatornumber"), rowIndex[i]);
            this.getModel().setValue("isshowtimeaxis", list.get(i).get("isshowtimeaxis"), rowIndex[i]);
        }
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        Vector closeVector = this.getControl("close");
        closeVector.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String clickKey = source.getKey();
        if ("close".equals(clickKey)) {
            // Close passes this view to the slide form service, which handles the close for the
            // stored key.
            slideFormService.closeSlideFormCustomParam("sucp_echehisshow", this.getView());
        }
    }

    @Override
    public void customEvent(CustomEventArgs args) {
        super.customEvent(args);
        String key = args.getKey();
        // afterShowSlideBill refreshes the view, and sideslippingFlex cleans the stored parameters
        // for this form key.
        if ("afterShowSlideBill".equals(key)) {
            this.getView().invokeOperation("refresh");
        } else if ("sideslippingFlex".equals(args.getKey())) {
            slideFormService.cleanSlideFormCustomParam("sucp_echehisshow");
        }
    }

}
