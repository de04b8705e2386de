/*
 * Shell form for card display configuration with two tabs. Each tab hosts the child form
 * sucp_showconfig_item for one item type: type 0 goes in flexpanelap6 on tabpageap, and type 1
 * goes in flexpanelap7 on tabpageap1. The configrole field stores the enabled types as a
 * comma-joined string such as "0,1". beforeBindData turns configrole into checkbox states and
 * visible tabs, and every checkbox change rebuilds the tabs and rewrites configrole. Before
 * closing, these fields and the entry are passed to FormCommonService.setPropertyNotDataChanged.
 */
package kd.tdc.sucp.formplugin.web.showconfig;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.events.BeforeClosedEvent;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tdcs.bussiness.application.formservice.FormCommonService;

/**
 * @description 人才卡片 展示配置
 */
public final class TalentCardConfigEdit extends HRDataBaseEdit {

    /** 在任时是否展示 */
    private static final String CHECHBOS_INCUMBENT = "checkincumbent";
    /** 继任时是否展示 */
    private static final String CHECHBOS_SUCCESSOR = "checksuccessor";
    /** 在任tab */
    private static final String TAB_TABPAGEAP = "tabpageap";
    /** 继任tab */
    private static final String TAB_TABPAGEAP1 = "tabpageap1";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        initTabWithRole();
    }

    /**
     * 根据配置角色初始化tab
     */
    private void initTabWithRole() {
        String value = (String)this.getModel().getValue("configrole");
        // Roles are matched with contains on the joined string: "0,1" opens both tabs, "1" only
        // the successor tab, and an empty value hides both.
        if (HRStringUtils.isNotEmpty(value) && value.contains("0")) {
            this.getModel().setValue(CHECHBOS_INCUMBENT, Boolean.TRUE);
            showIncPage();
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {TAB_TABPAGEAP});
            this.getView().setEnable(Boolean.TRUE, new String[] {CHECHBOS_INCUMBENT});
        }
        if (HRStringUtils.isNotEmpty(value) && value.contains("1")) {
            this.getModel().setValue(CHECHBOS_SUCCESSOR, Boolean.TRUE);
            showSucPage();
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {TAB_TABPAGEAP1});
            this.getView().setEnable(Boolean.TRUE, new String[] {CHECHBOS_SUCCESSOR});
        }
        // With both roles present, both checkboxes stay enabled so either one can be unchecked.
        if (HRStringUtils.isNotEmpty(value) && value.contains("0") && value.contains("1")) {
            this.getView().setEnable(Boolean.TRUE, new String[] {CHECHBOS_INCUMBENT});
            this.getView().setEnable(Boolean.TRUE, new String[] {CHECHBOS_SUCCESSOR});
        }
    }

    /**
     * 在任界面
     */
    private void showIncPage() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("sucp_showconfig_item");
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // The child form reads this type to choose which parent entry rows it copies.
        showParameter.setCustomParam("type", "0");
        showParameter.getOpenStyle().setTargetKey("flexpanelap6");
        this.getView().showForm(showParameter);
    }

    /**
     * 继任界面
     */
    private void showSucPage() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("sucp_showconfig_item");
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.setCustomParam("type", "1");
        showParameter.getOpenStyle().setTargetKey("flexpanelap7");
        this.getView().showForm(showParameter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // 在任/继任 勾选
        if (HRStringUtils.equals(CHECHBOS_INCUMBENT, name) || HRStringUtils.equals(CHECHBOS_SUCCESSOR, name)) {
            handleTabpage();
        }
    }

    /**
     * 处理tab页卡
     */
    private void handleTabpage() {
        // Rebuilds the role list from both checkboxes. A box that is the only one checked is
        // disabled, so the last role cannot be removed, and checking both enables both again.
        // Example: incumbent on and successor off gives configrole "0", with only tabpageap shown
        // and active and its checkbox locked.
        boolean incumbentChecked = (boolean)this.getModel().getValue(CHECHBOS_INCUMBENT);
        boolean successorChecked = (boolean)this.getModel().getValue(CHECHBOS_SUCCESSOR);
        Tab tab = this.getControl("tabap");
        List<String> roles = Lists.newArrayListWithExpectedSize(10);
        if (incumbentChecked) {
            roles.add("0");
            this.getView().setVisible(Boolean.TRUE, new String[] {TAB_TABPAGEAP});
            this.getView().setEnable(Boolean.FALSE, new String[] {CHECHBOS_INCUMBENT});
            showIncPage();
        } else {
            // Hiding a tab first activates the other one, so focus moves to a tab that remains
            // visible.
            tab.activeTab(TAB_TABPAGEAP1);
            this.getView().setVisible(Boolean.FALSE, new String[] {TAB_TABPAGEAP});
        }
        if (successorChecked) {
            roles.add("1");
            this.getView().setVisible(Boolean.TRUE, new String[] {TAB_TABPAGEAP1});
            this.getView().setEnable(Boolean.FALSE, new String[] {CHECHBOS_SUCCESSOR});
            showSucPage();
        } else {
            tab.activeTab(TAB_TABPAGEAP);
            this.getView().setVisible(Boolean.FALSE, new String[] {TAB_TABPAGEAP1});
        }
        if (incumbentChecked && successorChecked) {
            this.getView().setEnable(Boolean.TRUE, new String[] {CHECHBOS_INCUMBENT});
            this.getView().setEnable(Boolean.TRUE, new String[] {CHECHBOS_SUCCESSOR});
            // When both roles are on, both child forms are shown again after the enable states are
            // restored.
            showIncPage();
            showSucPage();
        }
        // Roles are always added "0" before "1", so the stored value is "0", "1", "0,1" or empty.
        String role = Joiner.on(",").join(roles);
        this.getModel().setValue("configrole", role);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        FormCommonService commonService = new FormCommonService();
        // Lists the role fields and the entry that the item pages may have changed, handed over
        // before the close proceeds.
        commonService.setPropertyNotDataChanged(getModel(),
            new String[] {"configrole", CHECHBOS_INCUMBENT, CHECHBOS_SUCCESSOR, "entryentity"});
    }
}
