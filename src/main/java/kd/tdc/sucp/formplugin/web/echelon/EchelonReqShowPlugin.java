/*
 * Shows the job requirements of a key position in a side slide form. beforeBindData takes the
 * position id from the parameters that the shared EcheReqSlideForm service holds under
 * sucp_echerequireshow. getTargetReq then queries that position and fills six text fields. The
 * close icon and the custom events hand control back to the same service to close the slide or
 * clear stored parameters, and the afterShowSlideBill event refreshes the view.
 */
package kd.tdc.sucp.formplugin.web.echelon;

import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.sucp.business.application.formservice.EcheReqSlideForm;
import kd.tdc.sucp.business.application.service.IKeyPositionApplicationService;
import kd.tdc.sucp.common.constants.echelon.EchelonReqFormInfo;
import kd.tdc.tdcs.bussiness.application.formservice.slideform.ISlideFormService;

/**
 * 人梯匹配-关键岗位页面-关键岗位人梯-编辑关键岗位任职要求侧滑页面插件
 * */
public final class EchelonReqShowPlugin extends HRDynamicFormBasePlugin implements RowClickEventListener, ClickListener, EchelonReqFormInfo {

    /**
     * One static service instance serves every instance of this plugin, and the slide parameters
     * are looked up through it by form number.
     */
    private static final ISlideFormService slideFormService = new EcheReqSlideForm();

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);

        Map<String, Object> slideFormCustomParam = slideFormService.getSlideFormCustomParam("sucp_echerequireshow");
        // With no stored parameters the fields stay unfilled and no target is cached.
        if (CollectionUtils.isEmpty(slideFormCustomParam)) {
            return;
        }
        // The target entry must be a non-null Long, because it is unboxed to long here.
        long targetId = (Long) slideFormCustomParam.get("target");// 关键岗位ID
        getTargetReq(targetId);
        this.getPageCache().put("target", targetId + "");
    }

    private void getTargetReq(long targetId) {
        IKeyPositionApplicationService positionApplicationService = IKeyPositionApplicationService.getInstance();
        // Only the id and the six requirement fields are loaded; diplomareq is a reference whose
        // name is read below.
        String selectProperties = "id,diplomareq,agereq,knowledgereq,skillreq,abilityreq,experiencereq";
        QFilter targetQFilter = new QFilter("id", "=", targetId);
        QFilter[] filters = {targetQFilter};
        DynamicObject[] targetArr = positionApplicationService.qfilterKeyPosQuery(selectProperties, filters);
        // Every empty value is shown as "-", so the form never displays a blank requirement.
        String placeHolder = "-";
        if (Objects.nonNull(targetArr) && targetArr.length>0) {
            DynamicObject target = targetArr[0];
            // The diploma requirement is read through its name, so the field shows the diploma's
            // label rather than its id.
            String diploma = target.getString("diplomareq.name");// 学历要求：查名称
            String age = target.getString("agereq");
            String knowledge = target.getString("knowledgereq");
            String ability = target.getString("abilityreq");
            String skill = target.getString("skillreq");
            String experience = target.getString("experiencereq");
            this.getModel().setValue("diplomareq", HRStringUtils.isEmpty(diploma) ? placeHolder : diploma);
            this.getModel().setValue("agereq", HRStringUtils.isEmpty(age) ? placeHolder : age);
            this.getModel().setValue("knowledgereq", HRStringUtils.isEmpty(knowledge) ? placeHolder : knowledge);
            this.getModel().setValue("abilityreq", HRStringUtils.isEmpty(ability) ? placeHolder : ability);
            this.getModel().setValue("skillreq", HRStringUtils.isEmpty(skill) ? placeHolder : skill);
            this.getModel().setValue("experiencereq", HRStringUtils.isEmpty(experience) ? placeHolder : experience);
            return;
        }
        // When no key position matches the id, every field shows the "-" placeholder.
        this.getModel().setValue("diplomareq", placeHolder);
        this.getModel().setValue("agereq", placeHolder);
        this.getModel().setValue("knowledgereq", placeHolder);
        this.getModel().setValue("abilityreq", placeHolder);
        this.getModel().setValue("skillreq", placeHolder);
        this.getModel().setValue("experiencereq", placeHolder);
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
            // Closing is handed to the service together with this view, under the same form number
            // used in beforeBindData.
            slideFormService.closeSlideFormCustomParam("sucp_echerequireshow", this.getView());
        }
    }

    @Override
    public void customEvent(CustomEventArgs args) {
        super.customEvent(args);
        String key = args.getKey();
        // The afterShowSlideBill event refreshes this view and returns at once, so it never
        // reaches the clean-up below.
        if (Objects.nonNull(key) && "afterShowSlideBill".equals(key)) {
            this.getView().invokeOperation("refresh");
            return;
        }
        if ("sideslippingFlex".equals(args.getKey())) {
            // The sideslippingFlex event clears the stored parameters of sucp_echerequireshow, the
            // slide form number this form reads.
            slideFormService.cleanSlideFormCustomParam("sucp_echerequireshow");
        }
    }
}
