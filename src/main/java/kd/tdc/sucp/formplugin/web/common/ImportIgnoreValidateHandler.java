/*
 * Puts an import validation handler in the IGNORE validator slot; its validate method is empty, so
 * it leaves the bill data and the import log untouched.
 */
package kd.tdc.sucp.formplugin.web.common;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;

public class ImportIgnoreValidateHandler extends AbstractValidateHandler {
    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.IGNORE;
    }

    public void validate(List<ImportBillData> list, ImportLog importLog) {
    }
}
