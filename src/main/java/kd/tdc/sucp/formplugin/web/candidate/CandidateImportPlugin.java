/*
 * Validates candidate rows during an HR import and sets the save operation used when they are
 * submitted. Before the validators are built, it registers a custom validator and replaces the
 * data-rule permission check with ImportIgnoreValidateHandler. The custom validator works on a
 * whole batch at once. It reads each row's sucp_candidate number and target id, then loads the
 * lookups in one pass: talent files, existing candidates, target incumbents, departments,
 * succession links and permitted admin orgs. These go into one shared CandidateImportFunBO, and
 * every function from getValidatorList then runs against every row. Before submission, the
 * sucp_candidate entity is mapped to the importobjsave operation.
 */
package kd.tdc.sucp.formplugin.web.candidate;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.common.plugin.AfterQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.tdc.sucp.business.application.external.ExternalDataService;
import kd.tdc.sucp.business.application.service.CandidateApplicationService;
import kd.tdc.sucp.business.application.service.echelon.EchelonApplicationService;
import kd.tdc.sucp.common.entity.ValidateResult;
import kd.tdc.sucp.formplugin.web.common.ImportIgnoreValidateHandler;
import kd.tdc.tdcs.bussiness.application.service.TalentFileApplicationService;

/**
 * 导入插件
 *
 */
public class CandidateImportPlugin implements HRImportPlugin {
    private static final Log log = LogFactory.getLog(CandidateImportPlugin.class);

    @Override
    public void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
        HRImportPlugin.super.beforeQueryRefBd(args);
    }

    @Override
    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
        HRImportPlugin.super.beforeInitValidator(args);
        try {
            // 声明
            CandidateApplicationService candidateService = new CandidateApplicationService();
            // Both services are created once per beforeInitValidator call and captured by the
            // local class, so every validate call on this handler reuses the same instances.
            EchelonApplicationService echelonService = new EchelonApplicationService();
            //自定义校验规则
            class EvaluationAbstractValidateHandler extends AbstractValidateHandler {
                @Override
                public ValidatorOrderEnum setValidatorRole() {

                    return ValidatorOrderEnum.DEFAULT;
                }

                @Override
                public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
                        try {
                            // One BO per validate call holds the batch-wide lookups; only its row
                            // JSON is replaced for each row below.
                            CandidateImportFun.CandidateImportFunBO candidateImportFunBO = new CandidateImportFun.CandidateImportFunBO();

                            //查询人才档案
                            List<String> numberList = billDataList.stream().map(data -> data.getData().getJSONObject("sucp_candidate").getString("number")).collect(Collectors.toList());
                            // Rows whose number has no non-draft talent file add nothing to this
                            // array, so talentDOArr can be shorter than billDataList or empty.
                            DynamicObject[] talentDOArr = getTalentFiles(numberList);
                            candidateImportFunBO.setDynamicObjects(talentDOArr);

                            // Duplicate targets collapse and rows without a target object or id
                            // are skipped; for example, three rows pointing at target 100 plus one
                            // row with no target give the set {100}.
                            Set<Long> targetIds = new HashSet<>(16);
                            for (ImportBillData importBillData : billDataList) {
                                JSONObject fieldJson = importBillData.getData().getJSONObject("sucp_candidate");
                                JSONObject target = fieldJson.getJSONObject("target");
                                if (target != null && target.getLong("id") != null) {
                                    long targetId = fieldJson.getJSONObject("target").getLong("id");
                                    targetIds.add(targetId);
                                }
                            }

                            // Employee ids come from the loaded talent files, not from the rows.
                            // When no number matched, this set is empty and the three
                            // employee-based lookups below are skipped, so their keys are never
                            // added to the BO.
                            Set<Long> empIds = Arrays.stream(talentDOArr).map(item -> item.getLong("employee.id")).collect(Collectors.toSet());
                            //判断人员已存在候选人
                            if (!CollectionUtils.isEmpty(empIds)) {
                                Map<Long, List<DynamicObject>> candidateMap = candidateService.existCandidate(empIds);
                                candidateImportFunBO.addOthParam("existCandidateMap", candidateMap);
                            }


                            //判断当前人是否为目标职位任职人
                            if (!CollectionUtils.isEmpty(targetIds)) {
                                // Only runs when at least one row named a target, so
                                // existTargetMap is absent when no row has a target.
                                Map<Long, List<Long>> targetMap = candidateService.getIncumbentMap4Target(targetIds);
                                candidateImportFunBO.addOthParam("existTargetMap", targetMap);
                            }

                            //获取人才组织
                            if (!CollectionUtils.isEmpty(empIds)) {
                                Set<Long> departIds = candidateService.getDeparts(empIds);
                                candidateImportFunBO.addOthParam("existDepartIds", departIds);
                            }

                            //判断当前人是否存在关联继任计划
                            if (!CollectionUtils.isEmpty(empIds)) {
                                Map<Long, List<DynamicObject>> existSucMap = echelonService.existEchelonSuc(empIds);
                                candidateImportFunBO.addOthParam("existSucMap", existSucMap);
                            }

                            //获取当前用户已有权限的组织
                                Set<Long> adminOrgSet = ExternalDataService.getAdminOrgSetByPermItem("sucp", "sucp_candidate", "47150e89000000ac", "adminorg");
                                // Unlike the lookups above, this set is always loaded and added,
                                // even when no talent file or target was found.
                                candidateImportFunBO.addOthParam("existAdminOrgSet", adminOrgSet);

                            for (ImportBillData importBillData : billDataList) {
                                JSONObject fieldJson = importBillData.getData().getJSONObject("sucp_candidate");

                                // 获取所有数据校验
                                for (CandidateImportFun candidateImportFun : getValidatorList()) {
                                    // The current row's JSON must be set before each execute,
                                    // because validators read the row from the shared BO.
                                    candidateImportFunBO.setRowJson(fieldJson);
                                    ValidateResult validateResult = candidateImportFun.execute(candidateImportFunBO);
                                    // The loop does not stop at the first failure, so a row
                                    // failing two validators gets two separate error entries.
                                    if (!validateResult.getResult()) {
                                        // The error entry reuses the row's sheet name and start
                                        // and end index, so it points back to the source cells of
                                        // that bill.
                                        ImportRowErrorLog importRowErrorLog = new ImportRowErrorLog(importBillData.getSheetName(), importBillData.getStartIndex(), importBillData.getEndIndex(), validateResult.getErrorMsg(), importLog);
                                        importLog.writeRowLog(importRowErrorLog);
                                    }
                                }
                            }
                        }
                        catch (Exception e) {
                            // Any exception from a lookup or validator is logged with its stack
                            // and rethrown as KDBizException carrying only the message, which
                            // aborts validation of the whole batch.
                            log.error("CandidateImportPlugin validate error", e);
                            throw new KDBizException(e.getMessage());
                        }
                }
            }
            // The custom handler is registered under CUSTOM_VALIDATOR, so the import framework
            // calls its validate with each batch of bill data.
            args.setValidator(ValidatorEnum.CUSTOM_VALIDATOR, new EvaluationAbstractValidateHandler());
            // The data-rule permission slot gets ImportIgnoreValidateHandler instead of the
            // framework's default handler.
            args.setValidator(ValidatorEnum.DATA_RULE_PERM_VALIDATOR, new ImportIgnoreValidateHandler());
        }
        catch (Exception e) {
            log.error("CandidateImportPlugin beforeInitValidator error", e);
            throw new KDBizException(e.getMessage());
        }
    }

    @Override
    public void afterQueryRefBd(AfterQueryRefBdEventArgs args) {
        HRImportPlugin.super.afterQueryRefBd(args);
    }

    /**
     * 通过编码获取 人才档案
     *
     * @param numberList 编码
     * @return DynamicObject[]
     */
    private DynamicObject[] getTalentFiles(List<String> numberList) {
        // 声明
        TalentFileApplicationService talentFileService = new TalentFileApplicationService();
        //  人才档案编码范围
        QFilter qFilter = new QFilter("number", "in", numberList);

        //  排除暂存数据
        QFilter statusFilter = new QFilter("datastatus", "=", "1");
        // Only records with datastatus "1" that match one of the numbers are returned, loading
        // just the listed fields; the employee field is later read as employee.id.
        return talentFileService.query("id,number,name,org,employee,affiliateadminorg", new QFilter[]{qFilter, statusFilter});
    }

    /**
     * 获取所有校验函数
     *
     * @return List 校验函数
     */
    protected List<CandidateImportFun> getValidatorList() {
        // Validators run in list order for each row; a subclass can override this protected method
        // to add or reorder them.
        List<CandidateImportFun> validatorList = new LinkedList<>();
        //人员数据校验
        validatorList.add(CandidateImportFun.personVerify());
        return validatorList;
    }


    @Override
    public void beforeCallOperation(BeforeCallOperationEventArgs args) {
        HRImportPlugin.super.beforeCallOperation(args);
        // Submission of the sucp_candidate entity is routed to the importobjsave operation.
        args.setSubmitOPs(ImmutableMap.of(
                "sucp_candidate",
                "importobjsave"
        ));
    }
}
