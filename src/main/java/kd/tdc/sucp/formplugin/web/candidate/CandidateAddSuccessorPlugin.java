/*
 * A dialog that takes a set of candidate ids from its caller and lists them as editable rows. On
 * submit it builds nominate bills from the rows, creating new ones or updating existing ones, and
 * hands them to a validator service. Failed row indexes travel through the page cache key
 * "failpkid". On a successful submit those rows are dropped before the bills are built. When a
 * sub-dialog closes with return data while failures are still cached, submit is run again, so the
 * page cache ties submit and the close callback together.
 */
package kd.tdc.sucp.formplugin.web.candidate;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.sucp.business.application.batchconfirm.CandidateBatchNominateFormService;
import kd.tdc.sucp.business.application.service.CandidateApplicationService;
import kd.tdc.sucp.business.application.service.echelon.EchelonBillApplicationService;

public final class CandidateAddSuccessorPlugin extends HRDynamicFormBasePlugin {

    /**
     * Holds the operation key that afterDoOperation and closedCallBack both compare against, and
     * that is re-invoked after a callback.
     */
    private final static String SUBMIT = "submit_op";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The caller must put the ids into the custom param "candidateList" as a Base64-serialized
        // Set. A missing param ends in initShowEntryEntity returning early, leaving the grid
        // empty.
        String candidateIdsStr = (String) formShowParameter.getCustomParam("candidateList");
        Set<Object> candidateIds = (Set<Object>) SerializationUtils.deSerializeFromBase64(candidateIdsStr);
        /*
         * 初始化界面数据
         * */
        initShowEntryEntity(candidateIds);
    }


    /**
     * Loads the candidates by id in one query and fills "entryentity" with one row per candidate,
     * in query order, inside a beginInit/endInit block.
     */
    private void initShowEntryEntity(Set<Object> candidateIds) {
        CandidateApplicationService candidateService = new CandidateApplicationService();
        if (candidateIds == null) {
            return;
        }
        // Only the listed fields are loaded, so reading any other candidate property from these
        // objects would not return stored data.
        DynamicObject[] dynamicObjects = candidateService.qfilterQuerys("id,talentfile,bill,target,ready,recommandop", new QFilter[]{
                new QFilter("id", "in", candidateIds)
        });

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // The rows are created between beginInit and endInit, and the grid is refreshed only after
        // endInit, so the initial fill is applied as loaded data rather than as separate user
        // edits.
        model.beginInit();
        TableValueSetter setter = new TableValueSetter();

        // The field order here must match the argument order of addRow below: candidate,
        // talentfile, target, ready, opinion, result.
        setter.addField("candidate", new Object[0]);
        setter.addField("talentfile", new Object[0]);
        setter.addField("target", new Object[0]);
        setter.addField("ready", new Object[0]);
        setter.addField("opinion", new Object[0]);
        setter.addField("result", new Object[0]);

        for (
                DynamicObject dynamicObject : dynamicObjects) {

            long cId = dynamicObject.getLong("id");
            long talentFileId = dynamicObject.getLong("talentfile.id");
            long targetId = dynamicObject.getLong("target.id");
            long readyId = dynamicObject.getLong("ready.id");
            String recommandop = dynamicObject.getString("recommandop");

            // The recommendation text fills "opinion" and "result" starts empty, so each row
            // offers the existing recommendation for the user to edit.
            setter.addRow(
                    cId,
                    talentFileId,
                    targetId,
                    readyId,
                    recommandop,
                    null
            );
        }

        model.batchCreateNewEntryRow("entryentity", setter);
        model.endInit();
        this.getView().updateView("entryentity");

    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        CandidateBatchNominateFormService nominateFormService = new CandidateBatchNominateFormService();

        switch (args.getOperateKey()) {
            case SUBMIT:
                if (args.getOperationResult().isSuccess()) {
                    // The failed positions are read from the page cache, not from the operation
                    // result.
                    String failPkIdString = this.getPageCache().get("failpkid");
                    DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
                    if (HRStringUtils.isNotEmpty(failPkIdString)) {
                        List<Long> failPkIds = (List<Long>) SerializationUtils.deSerializeFromBase64(failPkIdString);

                        if (!CollectionUtils.isEmpty(failPkIds)) {
                            // Cached values are zero-based positions, while "seq" is one-based.
                            // For example, cached [0, 2] removes the rows with seq 1 and 3.
                            entry.removeIf(o -> failPkIds.contains(o.getLong("seq") - 1));
                        }
                    }

                    // Only rows still left after the failed ones are removed become bills.
                    DynamicObject[] dynamicObjectArray = geneCandateNominateDyArr(entry).toArray(new DynamicObject[0]);

                    String submitOpKey = "submit";
                    // The built bills are passed under the "submit" key, which differs from this
                    // form's "submit_op" key.
                    nominateFormService.callValidatorAfterDoOperation(args, submitOpKey, dynamicObjectArray, this);
                }
                break;
            default:
                break;
        }
    }


    /**
     * Returns the bills to submit. Rows whose candidate already has a bill update that bill's
     * nominate opinion and result. Rows with no bill get a new one through addNominateBill, which
     * draws on a pre-fetched batch of bill numbers. An empty or null entry returns an empty
     * collection.
     */
    private DynamicObjectCollection geneCandateNominateDyArr(DynamicObjectCollection entryEntity) {

        CandidateApplicationService candidateService = new CandidateApplicationService();
        EchelonBillApplicationService billService = new EchelonBillApplicationService();

        if (entryEntity == null || entryEntity.isEmpty()) {
            return new DynamicObjectCollection();
        }

        DynamicObjectCollection billDynamicObjectCollection = new DynamicObjectCollection();

        // Collects only non-zero bill ids, so its size is the count of rows that already have a
        // bill.
        List<Long> billIds = entryEntity.stream().filter(o -> o.getLong("candidate.bill") != 0L).map(o -> o.getLong("candidate.bill")).collect(Collectors.toList());

        Map<Long, DynamicObject> billMap = new HashMap<>(16);

        if (!CollectionUtils.isEmpty(billIds)) {
            QFilter idFilter = new QFilter("id", "in", billIds);
            QFilter[] filters = new QFilter[]{idFilter};
            DynamicObject[] billArr = billService.query(filters);
            // If the query returns an id twice, the first object is kept.
            billMap = Arrays.stream(billArr).collect(Collectors.toMap(item -> item.getLong("id"), item -> item, (v1, v2) -> v1));
        }

        // Fetches one number per row without a bill. For example, 5 rows with 2 existing bills
        // fetch 3 numbers for the 3 new bills.
        String[] billNos = billService.getBatchNumber(entryEntity.size() - billIds.size());

        // Copied into an effectively final local so the lambda below can read it.
        Map<Long, DynamicObject> finalBillMap = billMap;
        entryEntity.forEach(dynamicObject -> {
            long bill = dynamicObject.getLong("candidate.bill");
            DynamicObject target = dynamicObject.getDynamicObject("target");
            // The target's "org" is handed to addNominateBill as the admin org of a new bill.
            DynamicObject adminOrg = target.getDynamicObject("org");
            if (bill == 0L) {
                candidateService.addNominateBill(billDynamicObjectCollection, dynamicObject, adminOrg, billNos);
            } else {
                // A row whose bill id was not returned by the query produces no bill.
                DynamicObject billDy = finalBillMap.get(bill);
                if (Objects.nonNull(billDy)) {
                    billDy.set("nominateop", dynamicObject.getString("opinion"));
                    billDy.set("nominateresult", dynamicObject.getString("result"));
                    billDynamicObjectCollection.add(billDy);
                }
            }
        });


        return billDynamicObjectCollection;
    }


    /**
     * Handles the return from a dialog opened under the submit action.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        String actionId = closedCallBackEvent.getActionId();
        // With no return data, the cached failures are cleared for the submit action, so the next
        // submit keeps every row.
        if (returnData == null) {

            if (HRStringUtils.equals(actionId, SUBMIT)) {
                this.getView().getPageCache().remove("failpkid");
            }

            return;
        }
        if (HRStringUtils.equals(actionId, SUBMIT)) {
            String failPkIdString = this.getPageCache().get("failpkid");

            // Re-running submit lets afterDoOperation drop the cached failed rows and build bills
            // from the rest.
            if (!HRStringUtils.isEmpty(failPkIdString)) {
                this.getView().invokeOperation("submit_op");
            }
        }
    }
}
