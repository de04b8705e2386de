package kd.tdc.sucp.business.application.formservice;

import kd.tdc.tdcs.bussiness.application.formservice.slideform.ISlideFormService;

/**
 * 梯队变动历史侧滑表单（sucp_echehisshow）
 */
public class EcheHisSlideForm implements ISlideFormService {
}
