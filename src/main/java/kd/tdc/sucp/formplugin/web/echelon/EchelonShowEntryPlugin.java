/*
 * Shows the successor entries of one ready level for a target position in a card entry and opens
 * the add, adjust, remove and talent-card forms from it. beforeBindData reads the caller's custom
 * params and stores them in the page cache as strings. It then loads rows through
 * EchelonApplicationService, taking the future or the current data set according to isShowFuture.
 * A row click caches the selected employee, echelon, name and in-process flag, and the operation
 * handlers read those cache keys back, so adjust and remove depend on an earlier row click. Every
 * error tip is raised on the parent view, not on this one.
 */
package kd.tdc.sucp.formplugin.web.echelon;

import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.sucp.business.application.service.ShowConfigApplicationService;
import kd.tdc.sucp.business.application.service.echelon.EchelonApplicationService;
import kd.tdc.sucp.business.application.service.echelon.EchelonBillApplicationService;
import kd.tdc.sucp.common.constants.echelon.EchelonBase;
import kd.tdc.sucp.common.constants.echelon.EchelonCardInfo;
import kd.tdc.sucp.common.enums.ChangeTypeEnum;

/**
 * Registers itself as the card entry's row-click listener in registerListener. Apart from
 * isInFuture, all per-form state lives in the page cache, and ids are stored there as strings that
 * are parsed back with Long.parseLong.
 */
public final class EchelonShowEntryPlugin extends HRDynamicFormBasePlugin implements RowClickEventListener, EchelonCardInfo, EchelonBase {

    private static final String FIELD_HEAD_IMG = "headimg";
    private static final String FIELD_NAME = "name";
    private static final String FIELD_NUMBER = "number";

    private static final String HEAD_IMG_FLEX = "headimgflexap";
    private static final String NAME_FLEX = "nameflexap";
    private static final String NUMBER_FLEX = "numberflexap";
    private static final String ADJUST_LOGO = "edit";
    private static final String REMOVE_LOGO = "delete";
    private static final String ADD_LOGO = "add";
    private static final String POS_ENABLE = "posenable";
    private static final String IS_IN_PROCESS = "isinprocess";
    private static final String FIELD_TYPE = "type";
    private static final String FIELD_TALENT_FILE_ID = "talentFileId";
    private static final String TYPE_SUCCESSOR = "1";

    /**
     * beforeBindData always overwrites this with the isShowFuture param, which may be null. Only
     * the exact value "1" selects the future data set in load, so null or any other value falls to
     * the current one.
     */
    private String isInFuture="1";

    public String getIsInFuture() {
        return isInFuture;
    }

    public void setIsInFuture(String isInFuture) {
        this.isInFuture = isInFuture;
    }



    // 加载
    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        EchelonApplicationService echelonService = new EchelonApplicationService();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String readyName = (String)formShowParameter.getCustomParam("readyName");
        String targetName = (String) formShowParameter.getCustomParam("targetName");
        // The ids are cast straight from the custom params, so the caller must pass them as Long
        // and not as String.
        Long readyId = (Long) formShowParameter.getCustomParam("readyId");
        Long targetId = (Long) formShowParameter.getCustomParam("targetId");
        String isShowFuture= (String) formShowParameter.getCustomParam("isShowFuture");
        String posEnable = (String) formShowParameter.getCustomParam(POS_ENABLE);
        this.setIsInFuture(isShowFuture);
        // 存储参数
        this.getPageCache().put("target",targetId+"");
        this.getPageCache().put("readyName",readyName);
        this.getPageCache().put("targetName",targetName);
        this.getPageCache().put("ready",readyId+"");
        this.getPageCache().put(POS_ENABLE, posEnable);

        // 展示
        Label readyLabel = this.getControl("readyName");
        readyLabel.setText(readyName);
        // load must run after the cache puts above, because it reads "ready" and "target" back
        // from the page cache rather than taking them as arguments.
        load();

        Label echelonCountLabel = this.getControl("echeloncount");
        echelonCountLabel.setText(echelonService.countEchelon(targetId,readyId,this.getIsInFuture()) + "");
        // 隐藏新增按钮
        if ("0".equals(posEnable)) {
            this.getView().setVisible(false, "addflexpanelap");
        }
    }
    /**
     * Fetches the map for the target, picks the list keyed by readyId, and turns it into row maps
     * through getEntryInfoList. If that returns null or an empty list, the entry panel is hidden
     * and the no-data panel is shown instead.
     */
    private void load(){
        EchelonApplicationService echelonService = new EchelonApplicationService();
        long readyId=Long.parseLong(getPageCache().get("ready"));
        long targetId=Long.parseLong(getPageCache().get("target"));
        Map<Long, List<DynamicObject>> echelonInfo;
        if ("1".equals(getIsInFuture())){
             echelonInfo = getEchelonInfoFuture(targetId);
        }else{
             echelonInfo = getEchelonInfoCurrent(targetId);
        }
        // 将echelonInfo中的数据集拼装为列表
        List<Map<String, Object>> entryInfoList = echelonService.getEntryInfoList(echelonInfo.get(readyId));

        if (entryInfoList == null || entryInfoList.isEmpty()) {
            this.getView().setVisible(false, "entryentiryflex");
            this.getView().setVisible(true, "noechelonflex");
        } else {
            this.getView().setVisible(true, "entryentiryflex");
            this.getView().setVisible(false, "noechelonflex");
            this.showEntryEntity(entryInfoList);
        }
    }

    private Map<Long, List<DynamicObject>> getEchelonInfoCurrent(long targetId) {
        EchelonApplicationService echelonService = new EchelonApplicationService();
        return echelonService.getEchelonInfoCurrent(targetId);
    }

    private Map<Long, List<DynamicObject>> getEchelonInfoFuture(long targetId) {
        EchelonApplicationService echelonService = new EchelonApplicationService();
        return echelonService.getEchelonInfoFuture(targetId);
    }

    /**
     * 注册事件
     * @param eventObject 事件对象
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        CardEntry cardEntry = this.getControl("entryentity");
        cardEntry.addRowClickListener(this);
        // These three flex panels send their clicks to click(), which opens the talent card for
        // the current row.
        this.addClickListeners(HEAD_IMG_FLEX, NAME_FLEX, NUMBER_FLEX);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        EchelonApplicationService echelonService = new EchelonApplicationService();

        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        long targetId=Long.parseLong(getPageCache().get("target"));

        // This position check runs for every operation key, including add. On failure the tip goes
        // to the parent view, sendFormAction is called on the parent so that tip is sent out, and
        // the operation is cancelled.
        if (echelonService.checkPositionException(targetId)) {
            String errMessage = ResManager.loadKDString("关键岗位异常，暂无法操作。", "EchelonShowEntryPlugin_0", "tdc-sucp-formplugin");
            this.getView().getParentView().showTipNotification(errMessage);
            this.getView().sendFormAction(this.getView().getParentView());
            args.setCancel(true);
            return;
        }
        // 梯队调整与梯队移除校验是否已经处于继任流程中
        if (ADJUST_LOGO.equals(operateKey) || REMOVE_LOGO.equals(operateKey)) {
            // 是继任流程数据
            final String isInProcess = this.getPageCache().get(IS_IN_PROCESS);
            if ("1".equals(isInProcess)) {
                String errMessage = ResManager.loadKDString("当前继任者处于梯队流程中，暂无法操作。", "EchelonShowEntryPlugin_2", "tdc-sucp-formplugin");
                this.getView().getParentView().showTipNotification(errMessage);
                this.getView().sendFormAction(this.getView().getParentView());
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // A null operation result counts as success, so only an explicit failure stops the
        // follow-up form from opening.
        if (afterDoOperationEventArgs.getOperationResult()!=null) {
            if (!afterDoOperationEventArgs.getOperationResult().isSuccess()){
                return;
            }
        }
        long readyId=Long.parseLong(getPageCache().get("ready"));
        String readyName=getPageCache().get("readyName");
        long targetId=Long.parseLong(getPageCache().get("target"));
        // The child forms receive the ids as strings under the keys ready and target, unlike this
        // form, which receives them as Long under readyId and targetId.
        if (ADD_LOGO.equals(operateKey)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("sucp_addechelon");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.getOpenStyle().setTargetKey("sucp_addechelon");
            showParameter.setCustomParam("ready",readyId+"");
            showParameter.setCustomParam("readyName",readyName);
            showParameter.setCustomParam("target",targetId+"");
            this.getView().showForm(showParameter);
        }
        if (ADJUST_LOGO.equals(operateKey)) {
            // Employee and echelon come from the last row click. Without one, the cache returns
            // null and Long.parseLong throws NumberFormatException.
            Long employeeId = Long.parseLong(getPageCache().get("employee"));
            long echelonId=Long.parseLong(getPageCache().get("echelon"));
            // Repeats the position check done in beforeDoOperation and adds the unsubmitted-bill
            // check. On failure the tip is already shown, so the handler just returns without
            // opening the form.
            if(notPassCheck(echelonId,targetId)){
                return;
            }

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("sucp_adjustechelon");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.getOpenStyle().setTargetKey("sucp_adjustechelon");
            showParameter.setCustomParam("ready", readyId + "");
            showParameter.setCustomParam("target",targetId+"");
            showParameter.setCustomParam("employee",employeeId+"");
            showParameter.setCustomParam("echelon",echelonId+"");
            showParameter.setCustomParam("name",getPageCache().get("name"));

            this.getView().showForm(showParameter);
        }
        if (REMOVE_LOGO.equals(operateKey)) {
            Long employeeId = Long.parseLong(getPageCache().get("employee"));
            long echelonId=Long.parseLong(getPageCache().get("echelon"));
            if(notPassCheck(echelonId,targetId)){
                return;
            }

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("sucp_removeechelon");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.getOpenStyle().setTargetKey("sucp_removeechelon");
            showParameter.setCustomParam("ready", readyId + "");
            showParameter.setCustomParam("target",targetId+"");
            showParameter.setCustomParam("employee",employeeId+"");
            showParameter.setCustomParam("echelon",echelonId+"");
            showParameter.setCustomParam("name",getPageCache().get("name"));
            // Remove is the only child form that also receives targetName.
            showParameter.setCustomParam("targetName",getPageCache().get("targetName"));
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 不通过校验规则
     * @param echelonId 梯队id
     * @param targetId 目标id
     * @return 未通过校验时返回true
     */
    private boolean notPassCheck(long echelonId,long targetId){
        EchelonApplicationService echelonService = new EchelonApplicationService();
        EchelonBillApplicationService billService=new EchelonBillApplicationService();
        if (echelonService.checkPositionException(targetId)) {
            String errMessage = ResManager.loadKDString("关键岗位异常，暂无法操作。", "EchelonShowEntryPlugin_0", "tdc-sucp-formplugin");
            this.getView().getParentView().showTipNotification(errMessage);
            this.getView().sendFormAction(this.getView().getParentView());
            return true;
        }
        // 根据梯队id在未提交的梯队基本信息列表中查找目标数据
        DynamicObject[] bills = billService.checkExistInUnSubmitList(echelonId);
        if (HRArrayUtils.isNotEmpty(bills)) {
            // 通用提示文案，用来存储最终的提示文案
            String tips = "";
            // 对第一条目标数据进行检查
            String billstatus = bills[0].getString("billstatus");
            // A or G gives the pending-bill message; any other status gives the status-changed
            // message.
            if (billstatus.equals("A") || billstatus.equals("G")) {
                // 当前继任者存在待提交的单据，请先完成后再进行操作。
                tips = ResManager.loadKDString("当前继任者存在待提交的单据，请先完成后再进行操作。", "EchelonShowEntryPlugin_1", "tdc-sucp-formplugin");
            } else {
                // 当前继任申请单状态已发生变更，请刷新列表后再试。
                tips = ResManager.loadKDString("当前继任申请单状态已发生变更，请刷新列表后再试。", "EchelonShowEntryPlugin_3", "tdc-sucp-formplugin");
            }
            this.getView().getParentView().showTipNotification(tips);
            this.getView().sendFormAction(this.getView().getParentView());
            return true;
        }
        return false;
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        CardEntry cardEntry = (CardEntry)evt.getSource();
        if ("entryentity".equals(cardEntry.getKey())) {
            int row=evt.getRow();
            // The row index from the event is used directly as an index into the entry's data
            // entities.
            DynamicObject dynamicObject = cardEntry.getEntryData().getDataEntitys()[row];
            Long employeeId=dynamicObject.getLong("employee");
            String name=dynamicObject.getString("name");
            Long echelonId=dynamicObject.getLong("echelon");
            String isInProcess=dynamicObject.getString(IS_IN_PROCESS);
            getPageCache().put("employee",employeeId+"");
            getPageCache().put("echelon",echelonId+"");
            getPageCache().put("name",name);
            getPageCache().put(IS_IN_PROCESS, isInProcess);
            this.getView().updateView();
        }
    }

    /**
     * 单击事件
     * @param evt 事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String sourceKey = source.getKey();
        if (HEAD_IMG_FLEX.equals(sourceKey) || NAME_FLEX.equals(sourceKey) || NUMBER_FLEX.equals(sourceKey)) {
            // The row comes from the model's current entry row, not from this click event. A value
            // of -1, meaning no row is selected, skips the card.
            int row = this.getModel().getEntryCurrentRowIndex("entryentity");
            CardEntry cardEntry = this.getControl("entryentity");
            if (cardEntry != null && row >= 0) {
                // The employee value may be a referenced DynamicObject, a Long, or something else
                // parsed through toString. For example, "123" becomes 123, while a non-numeric
                // value turns into a KDBizException.
                Object empValue = cardEntry.getEntryData().getDataEntitys()[row].get("employee");

                long employeeId = 0L;
                if (empValue instanceof DynamicObject) {
                    employeeId = ((DynamicObject) empValue).getLong("id");
                } else if (empValue instanceof Long) {
                    employeeId = (Long) empValue;
                } else if (empValue != null) {
                    try {
                        employeeId = Long.parseLong(empValue.toString());
                    } catch (NumberFormatException e) {
                        throw new KDBizException(e.getMessage());
                    }
                }
                
                // A null value or an id of 0 leaves employeeId at 0, and then no card is opened.
                if (employeeId == 0L) {
                    return;
                }
                
                // 判断人才卡片配置是否允许显示继任者
                DynamicObject config = ShowConfigApplicationService.getInstance().selectConfig();
                if (config != null) {
                    String configRole = config.getString("configrole");
                    boolean showSuccessor = HRStringUtils.isNotEmpty(configRole) && configRole.contains(TYPE_SUCCESSOR);
                    if (!showSuccessor) {
                        return;
                    }
                }
                
                // 打开人才卡片
                FormShowParameter param = new FormShowParameter();
                param.setFormId("sucp_talentcard");
                param.setShowTitle(false);
                param.getOpenStyle().setShowType(ShowType.Modal);
                // The employee id is passed as a Long, together with type "1" and a talentFileId
                // of 0.
                param.setCustomParam("employee", employeeId);
                param.setCustomParam(FIELD_TYPE, "1");
                param.setCustomParam(FIELD_TALENT_FILE_ID, 0L);
                this.getView().showForm(param);
            }
        }
    }

    /**
     * 往分录中填充数据
     * @param list 分录信息
     */
    private void showEntryEntity(List<Map<String, Object>> list) {
        // Sorts in place by the string form of createtime, so a missing value compares as "null".
        // The order is lexicographic on those strings, and the caller's list is reordered too.
        list.sort(Comparator.comparing(row -> String.valueOf(row.get("createtime"))));
        if (HRObjectUtils.isEmpty(list)) {
            return;
        }
        if (list.isEmpty()) {
            return;
        }
        // Existing rows are cleared first so that a reload replaces the entries rather than
        // appending to them.
        this.getModel().deleteEntryData("entryentity");
        // rowIndex[i] is the new row created for list element i, so each map fills exactly one
        // row.
        int[] rowIndex = this.getModel().batchCreateNewEntryRow("entryentity", list.size());
        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> map = list.get(i);
            this.getModel().setValue("employee", map.get("employee"), rowIndex[i]);
            this.getModel().setValue("echelon", map.get("echelon"), rowIndex[i]);
            this.getModel().setValue(IS_IN_PROCESS, map.get(IS_IN_PROCESS), rowIndex[i]);
            // The same description value fills processdesc only for in-process rows. It fills
            // processdescadjust only when echelontype equals the EDIT_READY change-type number.
            if ("1".equals(map.get(IS_IN_PROCESS))) {
                this.getModel().setValue("processdesc", map.get("description"), rowIndex[i]);
            }
            this.getModel().setValue("echelontype", map.get("echelontype"), rowIndex[i]);
            if (ChangeTypeEnum.EDIT_READY.getNumber().equals(map.get("echelontype"))) {
                this.getModel().setValue("processdescadjust", map.get("description"), rowIndex[i]);
            }
            // 是否显示按钮
            this.getModel().setValue("posenableentry", this.getPageCache().get(POS_ENABLE), rowIndex[i]);
            // 头像
            this.getModel().setValue(FIELD_HEAD_IMG, map.get(FIELD_HEAD_IMG), rowIndex[i]);
            this.getModel().setValue(FIELD_NAME, map.get(FIELD_NAME), rowIndex[i]);
            this.getModel().setValue(FIELD_NUMBER, map.get(FIELD_NUMBER), rowIndex[i]);
            this.getModel().setValue("company", map.get("company"), rowIndex[i]);
            this.getModel().setValue("org", map.get("org"), rowIndex[i]);
            this.getModel().setValue("pos", map.get("pos"), rowIndex[i]);
            this.getModel().setValue("job", map.get("job"), rowIndex[i]);
            this.getModel().setValue("sex", map.get("sex"), rowIndex[i]);
            this.getModel().setValue("age", map.get("age"), rowIndex[i]);
            this.getModel().setValue("level", map.get("level"), rowIndex[i]);
            this.getModel().setValue("workage", map.get("workage"), rowIndex[i]);
            this.getModel().setValue("companyage", map.get("companyage"), rowIndex[i]);
        }
        // Refreshes only the entry control after all the values have been set, rather than the
        // whole view.
        this.getView().updateView("entryentity");
    }

}
