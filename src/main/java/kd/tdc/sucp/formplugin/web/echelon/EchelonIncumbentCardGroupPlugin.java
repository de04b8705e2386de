/*
 * Shows cards for the employees who hold a given position or job. beforeBindData reads the type,
 * plus the position or job id and name, from the custom parameters, and writes the name to posjob.
 * It asks the org service for the employee ids linked to that position or job and fills one
 * entryentity row per employee with the head picture and name. Clicking the head, name or number
 * area of a card opens the talent card form modally for that row's employee, unless the display
 * configuration rules it out.
 */
package kd.tdc.sucp.formplugin.web.echelon;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.sucp.business.application.external.OrgService;
import kd.tdc.sucp.business.application.service.ShowConfigApplicationService;
import kd.tdc.sucp.common.constants.echelon.EchelonBase;
import kd.tdc.sucp.common.enums.PositionTypeEnum;

/**
 * @Description 岗位/职位下在职人员卡片
 */
public final class EchelonIncumbentCardGroupPlugin extends HRDynamicFormBasePlugin implements EchelonBase {

    /**
     * Field keys of a card row. headsculpture is the head-picture property read from the employee
     * reference.
     */
    private static final String FIELD_HEAD_IMG = "headimg";
    private static final String FIELD_NAME = "name";
    private static final String FIELD_HEADSCULPTURE = "headsculpture";
    private static final String FIELD_POS_JOB = "posjob";

    /**
     * Flex panels inside each card; a click on any of them opens the talent card.
     */
    private static final String HEAD_IMG_FLEX = "headimgflexap";
    private static final String NAME_FLEX = "nameflexap";
    private static final String NUMBER_FLEX = "numberflexap";

    /**
     * Custom parameter keys for this form and for the talent card form. TYPE_INCUMBENT is passed
     * to the talent card as its type.
     */
    private static final String FIELD_TYPE = "type";
    private static final String FIELD_POS = "pos";
    private static final String FIELD_POS_NAME = "posName";
    private static final String FIELD_JOB = "job";
    private static final String FIELD_JOB_NAME = "jobName";
    private static final String FIELD_TALENT_FILE_ID = "talentFileId";
    private static final String TYPE_INCUMBENT = "0";

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        this.addClickListeners(new String[]{HEAD_IMG_FLEX, NAME_FLEX, NUMBER_FLEX});
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        List<Long> employeeIdList = new ArrayList<>();
        // 岗位
        long typeId = (long) formShowParameter.getCustomParam(FIELD_TYPE);
        if (PositionTypeEnum.POSITION.getId() == typeId) {
            long posId = (long) formShowParameter.getCustomParam(FIELD_POS);
            String posName = (String) formShowParameter.getCustomParam(FIELD_POS_NAME);
            this.getModel().setValue(FIELD_POS_JOB, posName);
            OrgService orgService = new OrgService();
            // Both branches use the same query and differ only in the relation key, position or
            // job, and the id passed in a one-element list.
            List<Long> list = orgService.queryEmpOrgRelByPosList("position", Lists.newArrayList(posId));
            // When the position has no incumbents, the card list is hidden and not filled.
            if (CollectionUtils.isEmpty(list)) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"entryentity"});
                return;
            }
            employeeIdList = list;
        }
        // 职位
        if (PositionTypeEnum.JOB.getId() == typeId) {
            long jobId = (long) formShowParameter.getCustomParam(FIELD_JOB);
            String jobName = (String) formShowParameter.getCustomParam(FIELD_JOB_NAME);
            this.getModel().setValue(FIELD_POS_JOB, jobName);
            OrgService orgService = new OrgService();
            List<Long> list = orgService.queryEmpOrgRelByPosList("job", Lists.newArrayList(jobId));
            if (CollectionUtils.isEmpty(list)) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"entryentity"});
                return;
            }
            employeeIdList = list;
        }
        // Reached with an empty list only when the type matched neither branch. showEntryEntity
        // then returns at once, so the list is only hidden.
        if (employeeIdList.isEmpty()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"entryentity"});
        }
        this.showEntryEntity(employeeIdList);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // 获得控件的key
        Control source = (Control) evt.getSource();
        String sourceKey = source.getKey();
        // Only the three card panels open the talent card; any other click stops here after the
        // superclass.
        if (!HEAD_IMG_FLEX.equals(sourceKey)
                && !NAME_FLEX.equals(sourceKey)
                && !NUMBER_FLEX.equals(sourceKey)) {
            return;
        }
        // 获取页面的entryentity控件
        int row = this.getModel().getEntryCurrentRowIndex("entryentity");
        CardEntry cardEntry = this.getControl("entryentity");
        if (cardEntry == null || row < 0) {
            return;
        }
        // 获取当前行的员工id
        DynamicObject employeeObj = cardEntry.getEntryData().getDataEntitys()[row]
                .getDynamicObject("employee");
        // A row without an employee gives id 0, and nothing opens.
        long employeeId = employeeObj == null ? 0L : employeeObj.getLong("id");
        if (employeeId == 0L) {
            return;
        }
        // 校验展示设置是否勾选了在职角色
        DynamicObject config = ShowConfigApplicationService.getInstance().selectConfig();
        // Without a configuration the card always opens. With one, configrole must contain the
        // character 0: a value containing 0 opens the card, while an empty value or one without 0
        // does not.
        if (config != null) {
            String configRole = config.getString("configrole");
            boolean showIncumbent = HRStringUtils.isNotEmpty(configRole) && configRole.contains("0");
            if (!showIncumbent) {
                return;
            }
        }
        // 打开人才卡片
        FormShowParameter param = new FormShowParameter();
        param.setFormId("sucp_talentcard");
        param.setShowTitle(false);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("employee", employeeId);
        param.setCustomParam(FIELD_TYPE, TYPE_INCUMBENT);
        param.setCustomParam(FIELD_TALENT_FILE_ID, 0L);
        this.getView().showForm(param);
    }

    /**
     * 将人员id列表写入分录entryentity中
     */
    private void showEntryEntity(List<Long> list) {
        if (HRObjectUtils.isEmpty(list) || list.isEmpty()) {
            return;
        }
        // Existing rows are cleared first so the cards match the new list exactly. Each employee
        // id is set on its row, and the loaded employee reference then supplies the picture and
        // the name.
        this.getModel().deleteEntryData("entryentity");
        int[] rowIndex = this.getModel().batchCreateNewEntryRow("entryentity", list.size());
        for (int i = 0; i < list.size(); i++) {
            this.getModel().setValue("employee", list.get(i), rowIndex[i]);
            DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("employee", i);
            this.getModel().setValue(FIELD_HEAD_IMG, dynamicObject.get(FIELD_HEADSCULPTURE), rowIndex[i]);
            this.getModel().setValue(FIELD_NAME, dynamicObject.get(FIELD_NAME), rowIndex[i]);
        }
    }
}
