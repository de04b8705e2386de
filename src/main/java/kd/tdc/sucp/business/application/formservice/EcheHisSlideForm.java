package kd.tdc.sucp.business.application.formservice;

import kd.tdc.tdcs.bussiness.application.formservice.slideform.ISlideFormService;

/**
 * 梯队历史侧滑页面服务：侧滑参数按页面编码共用一处存放
 */
public class EcheHisSlideForm implements ISlideFormService {
}
