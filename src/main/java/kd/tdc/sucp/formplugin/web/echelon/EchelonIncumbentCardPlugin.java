/*
 * Fills a card entry with the current holders of a key position and opens a talent card when one
 * of them is clicked. beforeBindData reads the position id from the show parameters and asks
 * EchelonApplicationService for the ids of the incumbent employees. With no ids it hides the
 * entry; otherwise showEntryEntity builds one row per id. The three clickable flex panels
 * registered in registerListener lead to click, which resolves the clicked row's employee, checks
 * the show configuration and opens the sucp_talentcard form as a modal.
 */
package kd.tdc.sucp.formplugin.web.echelon;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.sucp.business.application.service.ShowConfigApplicationService;
import kd.tdc.sucp.business.application.service.echelon.EchelonApplicationService;
import kd.tdc.sucp.common.constants.echelon.EchelonBase;

/**
 * 人梯匹配-关键岗位页面-在岗下拉框
 * */
public final class EchelonIncumbentCardPlugin extends HRDynamicFormBasePlugin implements EchelonBase{

    private static final String FIELD_HEAD_IMG = "headimg";
    private static final String FIELD_NAME = "name";
    private static final String FIELD_NUMBER = "number";
    private static final String HEAD_IMG_FLEX = "headimgflexap";
    private static final String NAME_FLEX = "nameflexap";
    private static final String NUMBER_FLEX = "numberflexap";
    private static final String FIELD_HEADSCULPTURE = "headsculpture";
    private static final String FIELD_EMP_NUMBER = "empnumber";
    private static final String FIELD_TYPE = "type";
    private static final String FIELD_TALENT_FILE_ID = "talentFileId";
    /**
     * Type code for the incumbent role. It is matched against the configured role string and also
     * passed to the talent card as its type.
     */
    private static final String TYPE_INCUMBENT = "0";

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Only these three panels are given a click listener, so click receives events from them
        // alone.
        this.addClickListeners(new String[]{HEAD_IMG_FLEX,NAME_FLEX,NUMBER_FLEX});
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        EchelonApplicationService echelonService = EchelonApplicationService.getInstance();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The target id must arrive as a Long or the cast fails. Because it is cached as text, a
        // missing id is cached as the string "null".
        Long targetId = (Long) formShowParameter.getCustomParam("target");
        this.getPageCache().put("target", targetId +"");
        // 传入后台查询当前结果
        List<Long> incumbentList = echelonService.getIncumbentList(targetId);
        // With no incumbents the entry is hidden rather than left showing empty rows.
        if (Objects.isNull(incumbentList) || incumbentList.isEmpty()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"entryentity"});
        } else {
            showEntryEntity(incumbentList);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String sourceKey = source.getKey();

        // Any of the three panels on a card opens the same talent card for that card's employee.
        if (HEAD_IMG_FLEX.equals(sourceKey) || NAME_FLEX.equals(sourceKey) || NUMBER_FLEX.equals(sourceKey)) {
            // The current row index follows the card the user clicked; a negative index means no
            // row is selected and the click is ignored.
            int row = this.getModel().getEntryCurrentRowIndex("entryentity");
            CardEntry cardEntry = this.getControl("entryentity");
            if (Objects.isNull(cardEntry) || row < 0) {
                return;
            }
            DynamicObject employeeObj = cardEntry.getEntryData().getDataEntitys()[row].getDynamicObject("employee");
            // A row without an employee yields 0, which stops the click, so no card opens for an
            // empty row.
            long employeeId = Objects.isNull(employeeObj) ? 0L : employeeObj.getLong("id");
            if (employeeId == 0L) {
                return;
            }

            // When no show configuration exists, the card always opens. When one exists, its
            // configrole text must contain "0": for example "0,1" opens the card, while an empty
            // role string does not.
            DynamicObject config = ShowConfigApplicationService.getInstance().selectConfig();
            if (Objects.nonNull(config)) {
                String configRole = config.getString("configrole");
                boolean showIncumbent = HRStringUtils.isNotEmpty(configRole) && configRole.contains(TYPE_INCUMBENT);
                if( !showIncumbent ) {
                    return;
                }
            }

            FormShowParameter param = new FormShowParameter();
            param.setFormId("sucp_talentcard");
            param.setShowTitle(false);
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setCustomParam("employee",employeeId);
            // talentFileId is sent as 0 alongside type "0", so the card receives only the employee
            // and the incumbent type.
            param.setCustomParam(FIELD_TYPE,TYPE_INCUMBENT);
            param.setCustomParam(FIELD_TALENT_FILE_ID,0L);
            this.getView().showForm(param);
            return;
        }
    }

    /**
     * Rebuilds the entry from the employee ids in list order, one row per id.
     */
    private void showEntryEntity(List<Long> list){
        if (!HRObjectUtils.isEmpty(list) && !list.isEmpty()){
            // Existing rows are cleared first so that repeated binds do not append duplicate
            // cards.
            this.getModel().deleteEntryData("entryentity");
            int[] rowIndex = this.getModel().batchCreateNewEntryRow("entryentity", list.size());
            for (int i = 0 ; i < list.size() ; i++){
                this.getModel().setValue("employee", list.get(i),rowIndex[i]);
                // The employee value just set is read back as a DynamicObject. Its headsculpture,
                // name and empnumber are then copied into the row's display fields headimg, name
                // and number.
                DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("employee", i);
                this.getModel().setValue(FIELD_HEAD_IMG, dynamicObject.get(FIELD_HEADSCULPTURE), rowIndex[i]);
                this.getModel().setValue(FIELD_NAME, dynamicObject.get(FIELD_NAME), rowIndex[i]);
                this.getModel().setValue(FIELD_NUMBER, dynamicObject.get(FIELD_EMP_NUMBER), rowIndex[i]);
            }
        }
    }

}
