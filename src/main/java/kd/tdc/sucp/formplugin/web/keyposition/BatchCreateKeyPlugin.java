/*
 * After a successful btncreate operation, opens a second form modally according to filtertype: "1"
 * opens sucp_batchaddpos and "2" opens sucp_batchaddjob, while any other value opens nothing. The
 * opened form gets ischoose set to "1" and the SELECT_ORG_ID value this form was opened with.
 */
package kd.tdc.sucp.formplugin.web.keyposition;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * <p>新增重点岗位选择页面</p>
 *
 */
public final class BatchCreateKeyPlugin extends HRDynamicFormBasePlugin {

    /** 确定按钮 */
    private static final String OK = "btncreate";

    /** 选择筛选范围的方式 */
    private static final String SELECT_FILTER_TYPE = "filtertype";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        switch (args.getOperateKey()) {
            // 点击确定
            case OK:
                // 操作成功
                if (args.getOperationResult().isSuccess()) {
                    String selectScope = (String)this.getModel().getValue(SELECT_FILTER_TYPE);
                    if (StringUtils.equals("1", selectScope)) {
                        this.showCreateForm("sucp_batchaddpos");
                    } else if (StringUtils.equals("2", selectScope)) {
                        this.showCreateForm("sucp_batchaddjob");
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 根据entity显示页面
     *
     * @param entity 页面标识
     */
    private void showCreateForm(String entity) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(entity);
        formShowParameter.setCustomParam("ischoose", "1");
        // 将当前选中的组织ID传递到打开的页面
        formShowParameter.setCustomParam("SELECT_ORG_ID", this.getView().getFormShowParameter().getCustomParam("SELECT_ORG_ID"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // SELECT_ORG_ID is passed on exactly as received; BatchAddPosPlugin reads that key from
        // its own show parameters and parses it with Long.valueOf, so the value must be a numeric
        // string by the time it reaches such a form.
        this.getView().showForm(formShowParameter);
    }

}
