/*
 * Provides the behaviour of the key-position list. Rows are sorted newest-modified first, and the
 * "baritemap1" toolbar item is hidden when no successor types exist or the only one is
 * ADD_POSITION. A "succount" link opens or re-activates one "sucp_echelon" tab per row. After a
 * successful operation, "batchnew" opens a batch-add form chosen by the configured types, and
 * "hisversioninfo" opens a history list. One type check serves afterBindData and afterDoOperation,
 * and the page cache maps "list page id + row key" to the page id of the tab opened for that row.
 */
package kd.tdc.sucp.formplugin.web.keyposition;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.util.SerializationUtils;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.tdc.sucp.business.application.service.IKeyPositionApplicationService;
import kd.tdc.sucp.common.enums.PositionTypeEnum;

/**
 * 关键岗位列表插件
 */
public final class KeyPositionList extends HRDataBaseList {

    /**
     * The superclass filter runs first, and this then overrides only the ordering, so any base
     * filtering still applies.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        //列表根据modifytime降序排列
        e.setOrderBy("modifytime desc");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Successor types are re-read on every data bind, so the toolbar visibility follows the
        // current type configuration each time the list refreshes.
        IKeyPositionApplicationService keyPositionApplicationService = IKeyPositionApplicationService.getInstance();
        DynamicObject[] typeDys = keyPositionApplicationService.getSucpTypes();

        //如果继任类型为空或者只有ADD_POSITION类型，就隐藏baritemap1按钮
        if (noTypeOrOnlyAddPosition(typeDys)) {
            this.getView().setVisible(Boolean.FALSE,"baritemap1");
        }

    }

    /**
     * Returns true when there are no types, or exactly one type whose id equals ADD_POSITION. For
     * example, [ADD_POSITION] gives true, while [ADD_POSITION, POSITION] gives false because its
     * length is 2, and [POSITION] gives false.
     */
    private boolean noTypeOrOnlyAddPosition(DynamicObject[] typeDys) {
        return typeDys.length == 0 ||
                (typeDys.length == 1 && typeDys[0].getLong("id") == PositionTypeEnum.ADD_POSITION.getId());
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);

        // Applies only to the F7 of the mulpos name field. The custom params are written onto this
        // list's own show parameter, and cacheFormShowParameter stores them so that later requests
        // on this view see them.
        if ("mulpos.fbasedataid.name".equals(args.getFieldName())) {
            this.getView().getFormShowParameter().setCustomParam("customHREntityNumber", "sucp_sucptarget");
            this.getView().getFormShowParameter().setCustomParam("custom_parent_f7_prop", "mulpos.adminorg");
            this.getView().getFormShowParameter().setCustomParam("customHRPermItemId", "47150e89000000ac");
            this.getView().cacheFormShowParameter();
        }

    }

    /**
     * Only the "succount" link is handled and cancelled. Links on other fields are left untouched
     * and keep their default behaviour.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        IKeyPositionApplicationService keyPositionApplicationService = IKeyPositionApplicationService.getInstance();
        String key = args.getFieldName();
        if ("succount".equals(key)) {
            args.setCancel(true);
            BillListHyperLinkClickEvent clickEvent = (BillListHyperLinkClickEvent)args.getHyperLinkClickEvent();
            ListSelectedRow currentRow = clickEvent.getCurrentRow();
            //获取当前行的主键值
            Object primaryKeyValue = currentRow.getPrimaryKeyValue();

            // The row may have been deleted since the list was loaded, so it is checked before any
            // page is opened for it.
            if (!keyPositionApplicationService.isExists(primaryKeyValue)) {
                this.getView().showTipNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "KeyPositionList_2", "tdc-sucp-formplugin", new Object[0]));
                return;
            }

            //以当前页面标识加主键值为key，从缓存中获取之前为该行打开的页面标识；
            //页面仍存在时直接激活该页面，否则打开新页面
            String cachePageId = this.getPageCache().get(getView().getPageId() + primaryKeyValue);

            // Both checks are needed. An empty cache entry means no tab was ever opened for this
            // row, and existView false means the tab was closed. Only a live view is activated,
            // and sendFormAction pushes that activation to the client.
            if (!HRStringUtils.isEmpty(cachePageId) && SessionManager.getCurrent().existView(cachePageId)) {
                IFormView view = SessionManager.getCurrent().getView(cachePageId);
                view.activate();
                this.getView().sendFormAction(view);
            }else {
                // The new parameter already carries a page id, and it is cached before showForm.
                // For list page "P1" and row key 100, the cache key is the string "P1100", and the
                // next click finds this tab.
                BaseShowParameter bsp = new BaseShowParameter();
                //缓存当前行对应的新页面标识，再次点击时可激活同一页面
                this.getPageCache().put(getView().getPageId() + primaryKeyValue, bsp.getPageId());
                bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                bsp.setFormId("sucp_echelon");
                //将当前行主键值作为参数传给新页面
                bsp.setCustomParam("target", primaryKeyValue);
                bsp.setStatus(OperationStatus.VIEW);

                this.getView().showForm(bsp);
            }
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        ListSelectedRowCollection listSelectedData = formOperate.getListSelectedData();
        // Validates operations before they run. Only "hisversioninfo" can be cancelled here.
        switch (operateKey) {
            //历史版本操作前校验
            case "hisversioninfo":
                //选中大于1条时，提示并取消
                if (listSelectedData.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请只选择一条数据。", "KeyPositionList_0", "tdc-sucp-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
            //批量新增操作前不做校验
            case "batchnew":
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        IKeyPositionApplicationService keyPositionApplicationService = IKeyPositionApplicationService.getInstance();
        FormOperate formOperate = (FormOperate) args.getSource();
        switch (args.getOperateKey()) {
            //批量新增关键岗位，点击【批量新增关键岗位】按钮
            case "batchnew":
                // Forms are opened only when the operation itself succeeded.
                if (args.getOperationResult().isSuccess()) {
                    DynamicObject[] typeDys = keyPositionApplicationService.getSucpTypes();
                    // With no types at all, this returns silently. The tip below is reached only
                    // when the single type is ADD_POSITION.
                    if (HRArrayUtils.isEmpty(typeDys)) {
                        return;
                    }

                    if (noTypeOrOnlyAddPosition(typeDys)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先预置继任类型，再维护关键岗位。", "KeyPositionList_1", "tdc-sucp-formplugin", new Object[0]));
                    }else {
                        FormShowParameter formShowParameter = new FormShowParameter();
                        // 继任类型同时包含POSITION和JOB时，打开批量新增关键岗位页面；
                        // 只包含其中一个时，打开对应的批量新增页面
                        List<Long> typeIds = Arrays.stream(typeDys).map(o -> o.getLong("id")).collect(Collectors.toList());

                        // With both types, "sucp_batchcreatekeypos" is opened without "ischoose".
                        // Otherwise the single-type form is chosen, POSITION is checked before
                        // JOB, and "ischoose" is set to "0".
                        if (typeIds.contains(PositionTypeEnum.POSITION.getId())
                                && typeIds.contains(PositionTypeEnum.JOB.getId())) {
                            formShowParameter.setFormId("sucp_batchcreatekeypos");

                        }else {
                            if (typeIds.stream().anyMatch(o -> o.equals(PositionTypeEnum.POSITION.getId()))) {
                                formShowParameter.setFormId("sucp_batchaddpos");
                            }else if (typeIds.stream().anyMatch(o -> o.equals(PositionTypeEnum.JOB.getId()))) {
                                formShowParameter.setFormId("sucp_batchaddjob");
                            }
                            formShowParameter.setCustomParam("ischoose", "0");
                        }
                        // "_soids" holds the org ids selected in the list, serialized to Base64.
                        // For example, [5] gives org 5, while [5, 6] or nothing falls back to the
                        // request's current org.
                        List<Long> orgids = (List<Long>) SerializationUtils.deSerializeFromBase64(getPageCache().get("_soids"));
                        //默认取当前组织，列表只选中一个组织时取该组织
                        long verifyOrg = RequestContext.get().getOrgId();
                        if (!CollectionUtils.isEmpty(orgids) && orgids.size() == 1){
                            verifyOrg = orgids.get(0);
                        }

                        formShowParameter.setCustomParam("SELECT_ORG_ID",String.valueOf(verifyOrg));
                        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                        this.getView().showForm(formShowParameter);
                    }
                }
                break;
            //查看某个岗位的所有历史版本信息，点击【历史版本】按钮
            case "hisversioninfo":
                if (args.getOperationResult().isSuccess()) {
                    // beforeDoOperation has already rejected selections of more than one row, so
                    // index 0 is the single selected row's key.
                    ListSelectedRowCollection listSelectedData = formOperate.getListSelectedData();
                    ListShowParameter formShowParameter = new ListShowParameter();
                    formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    formShowParameter.setBillFormId("sucp_sucptarget_his");

                    formShowParameter.setCustomParam("posId", listSelectedData.getPrimaryKeyValues()[0]);
                    this.getView().showForm(formShowParameter);
                }
                break;
        }
    }
}
