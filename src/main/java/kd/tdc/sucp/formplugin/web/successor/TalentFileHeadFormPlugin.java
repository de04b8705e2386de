/*
 * Fills the header of a talent file for one employee whose id arrives as the custom parameter
 * "employee". Before binding, it loads the employee's name, number, photo and gender, shows them
 * with a matching gender icon, then reads service lengths from ExternalDataService and shows or
 * hides the two length labels. It finally locks the header to view status, clears the changed
 * flag, and hides the parent's "headdefault" area, pushing that change to the parent view.
 */
package kd.tdc.sucp.formplugin.web.successor;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.tdc.sucp.business.application.external.ExternalDataService;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.HRPIEmployeeRepository;

public final class TalentFileHeadFormPlugin extends HRCoreBaseBillList {
    private static final Log logger = LogFactory.getLog(TalentFileHeadFormPlugin.class);

    private static final String ENT_SERVICE_LEN = "entservicelen"; //司龄
    private static final String SERVICE_LEN = "servicelen";        // 工龄

    /**
     * 头像
     */
    private static final String HEADSCULPTURE = "headsculpture";

    /**
     * 男色图标
     */
    private static final String ICONMAN = "iconman";

    /**
     * 女色图标
     */
    private static final String ICONWOMAN = "iconwoman";

    /**
     * 性别为空和未知性别时的灰色图标
     */
    private static final String ICONOTHER = "iconother";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The parameter must be present and numeric: a missing value throws NullPointerException
        // and a non-numeric one NumberFormatException. A null employee is allowed below; it leaves
        // the labels untouched and shows the grey icon.
        long employeeId = Long.parseLong(formShowParameter.getCustomParam("employee").toString());
        DynamicObject employee = HRPIEmployeeRepository.queryEmployeeById("id,name,empnumber,headsculpture,gender",
                employeeId);
        //人员姓名字段
        this.showPersonInfo(employee);
        //性别获取-男女图标处理
        Object sex = employee == null ? null : employee.get("gender");
        //设置性别图标
        this.setSexIcon(sex);
        this.showLaborAgeInfo(employeeId);
        this.getView().setStatus(OperationStatus.VIEW);
        // Values set while binding are not counted as user edits.
        this.getModel().setDataChanged(false);
        this.getView().getParentView().setVisible(Boolean.FALSE, "headdefault");
        // The visibility change was made on the parent view, so that view's actions are sent
        // explicitly for the client to apply.
        this.getView().sendFormAction(this.getView().getParentView());

    }

    /**
     * Looks up service lengths for this single employee; a null or empty result hides both labels.
     * Otherwise each length is cut to one decimal and its label is hidden when it cuts to zero,
     * else filled through a localized template.
     */
    private void showLaborAgeInfo(long employeeId) {
        Map<Long, DynamicObject> perserlenMap = ExternalDataService.getPerserlenMap(Lists.newArrayList(employeeId));
        Label entServiceLenLabel = this.getView().getControl(ENT_SERVICE_LEN);
        if (perserlenMap == null || perserlenMap.isEmpty()) {
            this.getView().setVisible(false, ENT_SERVICE_LEN);
            this.getView().setVisible(false, SERVICE_LEN);
            return;
        }

        DynamicObject perserlen = perserlenMap.get(employeeId);

        BigDecimal bigDecimal = (BigDecimal) perserlen.get("comserviceyear");
        // ROUND_DOWN truncates toward zero: 3.47 becomes 3.4, while 0.04 becomes 0.0 and hides the
        // label.
        double serviceLength = bigDecimal.setScale(1, BigDecimal.ROUND_DOWN).doubleValue();
        if (Double.valueOf(0.0).equals(serviceLength)) {
            this.getView().setVisible(Boolean.FALSE, ENT_SERVICE_LEN);
        } else {
            StringBuilder sb = new StringBuilder();
            // The template's {0} takes the truncated value, so 3.4 is shown as 司龄3.4年.
            String entServiceLenStr = ResManager.loadKDString("司龄{0}年", "TalentFileHeadFormPlugin_0", "tdc-sucp-formplugin", new Object[]{serviceLength});
            sb.append(entServiceLenStr);
            entServiceLenLabel.setText(sb.toString());
        }

        Label serviceLenLabel = this.getView().getControl(SERVICE_LEN);
        bigDecimal = (BigDecimal) perserlen.get("socialworkage");
        // Same truncation as for company years; hiding returns early because nothing else follows.
        Double age = bigDecimal.setScale(1, BigDecimal.ROUND_DOWN).doubleValue();
        if (Double.valueOf(0.0).equals(age)) {
            this.getView().setVisible(Boolean.FALSE, SERVICE_LEN);
            return;
        }
        StringBuilder sb = new StringBuilder();
        String ageStr = ResManager.loadKDString("工龄{0}年", "TalentFileHeadFormPlugin_1", "tdc-sucp-formplugin", new Object[]{age});
        sb.append(ageStr);
        serviceLenLabel.setText(sb.toString());

    }

    /**
     * 显示人员基本信息
     */
    private void showPersonInfo(DynamicObject employee) {
        if (employee == null) {
            return;
        }
        //加载姓名
        Label nameLabel = this.getView().getControl("name");
        nameLabel.setText(employee.getString("name"));
        Label numberLabel = this.getView().getControl("number");
        numberLabel.setText(employee.getString("empnumber"));
        // The stored headsculpture value is turned into a full URL before it is set on the image.
        Image image = this.getControl("personimg");
        image.setUrl(HRImageUrlUtil.getImageFullUrl(employee.getString(HEADSCULPTURE)));
    }

    /**
     * 根据性别显示不同的图标
     */
    private void setSexIcon(Object sex) {
        if (HRObjectUtils.isEmpty(sex)) {/* 性别为空时显示灰色图标 */
            this.getView().setVisible(Boolean.TRUE, ICONOTHER);
            this.getView().setVisible(Boolean.FALSE, ICONMAN, ICONWOMAN);
        } else if (sex.equals(1010L)) {/* 性别为男时显示男 */
            this.getView().setVisible(Boolean.TRUE, ICONMAN);
            this.getView().setVisible(Boolean.FALSE, ICONWOMAN, ICONOTHER);
        } else if (sex.equals(1020L)) {/* 性别为女时显示女 */
            this.getView().setVisible(Boolean.TRUE, ICONWOMAN);
            this.getView().setVisible(Boolean.FALSE, ICONMAN, ICONOTHER);
        } else {/* 未知性别时显示灰色图标 */
            this.getView().setVisible(Boolean.TRUE, ICONOTHER);
            this.getView().setVisible(Boolean.FALSE, ICONMAN, ICONWOMAN);
        }
    }

}
