package kd.tdc.sucp.business.application.formservice;

import kd.tdc.tdcs.bussiness.application.formservice.slideform.ISlideFormService;

/**
 * 待提交单据侧滑页面服务：侧滑参数按页面编码共用一处存放
 */
public class EcheUnSubmitSlideForm implements ISlideFormService {
}
