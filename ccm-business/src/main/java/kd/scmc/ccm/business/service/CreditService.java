/*
 * Runs credit control for business bills: it checks bills against credit schemes, updates or
 * reverses credit archive balances, rebuilds credit journals, and answers quota, overdue-day and
 * overdue-amount queries. Bill-driven calls first register a CreditContext through createContext,
 * then getSchemes gathers the schemes of every credit unit on the bills and keeps those whose bill
 * strategy matches the operation. For each scheme, a CreditPluginProxy builds or loads journal
 * groups, and archives are loaded, validated, locked per scheme and dimension value, and reloaded
 * before checking or updating. Updates then delete reversed journals, save new journals and save
 * archives inside one new transaction. The query methods read ccm_archive records directly, add
 * temporary quotas onto normal archives, and join overdue bill data gathered per scheme.
 */
package kd.scmc.ccm.business.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BigIntProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.ccm.business.analysesum.AnalyseSumOverdueBillQueryHelper;
import kd.scmc.ccm.business.analysesum.QueryAmountSumResult;
import kd.scmc.ccm.business.analysesum.QueryDaySumResult;
import kd.scmc.ccm.business.analysesum.QueryOverdueAmtResult;
import kd.scmc.ccm.business.archives.ArchiveCollection;
import kd.scmc.ccm.business.archives.ArchiveValidator;
import kd.scmc.ccm.business.archives.CreditArchive;
import kd.scmc.ccm.business.balance.CreditBalanceQuerier;
import kd.scmc.ccm.business.balance.QueryBalanceResult;
import kd.scmc.ccm.business.check.CheckResult;
import kd.scmc.ccm.business.core.CreditContext;
import kd.scmc.ccm.business.core.Dimension;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.core.Field;
import kd.scmc.ccm.business.core.Role;
import kd.scmc.ccm.business.journal.Journal;
import kd.scmc.ccm.business.journal.JournalGroup;
import kd.scmc.ccm.business.log.CcmLogHelper;
import kd.scmc.ccm.business.monitor.Monitor;
import kd.scmc.ccm.business.plugin.CreditPluginProxy;
import kd.scmc.ccm.business.scheme.BillStrategy;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.business.scheme.SchemeReader;
import kd.scmc.ccm.business.scheme.SchemeValidator;
import kd.scmc.ccm.business.setting.DimensionEntryFieldMapper;
import kd.scmc.ccm.business.setting.DimensionReader;
import kd.scmc.ccm.business.setting.EntityConfig;
import kd.scmc.ccm.common.util.DateUtils;
import kd.scmc.ccm.common.util.Lock;

/**
 * 信用管控 Service
 *
 */
public class CreditService {

    private static final Log logger = LogFactory.getLog(CreditService.class);

    /**
     * Every load and save of schemes, entity configs, journals and archives goes through this
     * facade, so the second constructor lets a caller supply its own.
     */
    private CreditServiceFacade facade;

    /**
     * Index into the two-slot Object[] built by getOverdueBillsMap; this slot holds the earliest
     * calculation date found for a dimension value.
     */
    private static final Integer Code_MAXOVERDUEDAY = 0;

    /**
     * Index into the same two-slot Object[]; this slot holds the summed overdue amount, converted
     * to the scheme currency.
     */
    private static final Integer Code_SUMOVERDUEAMT = 1;

    /**
     * Separates the numbered steps of the multi-line trace that updateAndReturnLock writes as one
     * log entry.
     */
    private static final String lineSeparator = System.lineSeparator();

    public CreditService() {
        facade = new CreditServiceFacade();
    }

    public CreditService(CreditServiceFacade facade ) {
        this.facade = facade;
    }

    /**
     * The context carries the action QUERYBALANCE and no operate key. isOpMatch returns true for
     * that action, so any scheme with a strategy for this bill's entity is selected.
     */
    public List<QueryBalanceResult> queryBalance(DynamicObject bill) {
        String entityKey = bill.getDataEntityType().getName();
        // 构造上下文
        CreditContext context = new CreditContext();
        context.setEntityKey(entityKey);
        context.setCreditAction("QUERYBALANCE");
        CreditContext.set(context);

        logger.info("信用查询可用额度 queryBalance billid : " + bill.getPkValue());
        // The context is passed in explicitly here, instead of going through createContext,
        // because this path has no operate key.
        List<CreditScheme> creditSchemes= getSchemes(new DynamicObject[]{bill},context,facade);

        List<QueryBalanceResult> resultList = new LinkedList<>();
        // When no scheme applies to the bill's credit units, the caller gets one result that
        // carries only the "not under credit control" message and no balance figures.
        if(ObjectUtils.isEmpty(creditSchemes)){
            QueryBalanceResult uncontrolledResult = new QueryBalanceResult();
            uncontrolledResult.setMessage(ResManager.loadKDString("该组织不参与信用管控。", "CreditService_0", "scmc-ccm-business"));
            resultList.add(uncontrolledResult);
            logger.info("信用查询可用额度 queryBalance creditSchemes is null : " + uncontrolledResult.getMessage());
            return resultList;
        }

        // 查询可用额度
        for (CreditScheme scheme: creditSchemes) {
            CreditBalanceQuerier querier = new CreditBalanceQuerier(facade);
            List<QueryBalanceResult> queryResults = querier.queryBalance(scheme,bill);
            resultList.addAll(queryResults);
        }
        return resultList;
    }


    /**
     * Queries a single scheme directly by id, with no bill and no context. Each raw string becomes
     * a DimensionValue of that scheme's dimension. An empty set still reaches the querier, with
     * nothing to look up.
     */
    public List<QueryBalanceResult> queryBalancebyScheme(Long schemeId,Set<String> dimensionvalueStrs) {

        Set<DimensionValue> dimensionValues = new HashSet<DimensionValue>(dimensionvalueStrs.size());

        CreditScheme scheme = facade.getScheme(schemeId);
        for(String dimensionvalueStr :dimensionvalueStrs){
            DimensionValue dimensionValue = new DimensionValue(scheme.getDimension());
            dimensionValue.setValue(dimensionvalueStr);
            dimensionValues.add(dimensionValue);
        }

        CreditBalanceQuerier querier = new CreditBalanceQuerier(facade);
        return querier.queryBalance(scheme,dimensionValues);
    }

    /**
     * 信用校验
     */
    public List<CheckResult> check(DynamicObject[] bills, String operateKey){
        // 如果单据为空 直接返回
        if (bills == null || bills.length == 0){
            // An empty or null bill array yields an empty result before any context is registered.
            return new ArrayList<>(0);
        }
        // The entity key comes from bills[0] only, so every bill in the array is handled as that
        // entity and its strategies.
        CreditContext context = createContext(bills, operateKey, "CHECK");

        List<CreditScheme> schemes =getSchemes(bills, context,facade);

        // The first scheme that fails validation throws KDBizException, so the whole check stops
        // before any journal is built or any lock is taken.
        checkScheme(schemes);

        List<CheckResult> results = new LinkedList<>();
        List<DynamicObject> billList = Arrays.asList(bills);

        // 根据invscheme.bizdirection预处理需要取反的字段
        Map<String,Set<String>> needInverseColumnsMap = new HashMap<>(16);
        for (DynamicObject bill : billList) {
            // Only entity names containing "im_" that carry both an invscheme and an ischargeoff
            // field are normalised. Other bills pass through unchanged.
            if(bill.getDataEntityType().getName().contains("im_") && bill.containsProperty("invscheme")
                    && bill.containsProperty("ischargeoff")) {
                String billEntity = bill.getDataEntityType().getName();
                boolean isChargeOff = bill.getBoolean("ischargeoff");
                DynamicObject invScheme = bill.getDynamicObject("invscheme");
                if (invScheme != null && invScheme.containsProperty("bizdirection") && invScheme.getString("bizdirection") != null){
                    String bizDirection = invScheme.getString("bizdirection");
                    boolean isNeedInverse = false;
                    // The sign is flipped for a normal bill whose scheme direction is "1", or for
                    // a charge-off bill whose direction is "0". Example: ischargeoff=false with
                    // bizdirection "1" makes the amounts negative; ischargeoff=true with "1" keeps
                    // them positive.
                    if((!isChargeOff && "1".equals(bizDirection)) ||
                            (isChargeOff && "0".equals(bizDirection))){
                        isNeedInverse = true;
                    }
                    Set<String> ccmEntityConfigColumns = needInverseColumnsMap.get(billEntity);
                    if (ccmEntityConfigColumns == null){
                        // The column set is the ccm_entityconfig selector fields (plus billno),
                        // intersected with the im_billfieldsetting fields flagged isinverse. Only
                        // columns in both lists are rewritten.
                        ccmEntityConfigColumns = getEntityConfigColumns(billEntity);
                        Set<String> imNeedInverseColumns = getImNeedInverseColumns(billEntity);
                        ccmEntityConfigColumns.retainAll(imNeedInverseColumns);
                        needInverseColumnsMap.put(billEntity,ccmEntityConfigColumns);
                    }
                    // Rows are always read from the "billentry" collection, whatever the entity,
                    // and the values are written back into the bill objects themselves. Journals
                    // built later in this call therefore see the normalised signs.
                    DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
                    for (DynamicObject entry:entrys){
                        for(String column : ccmEntityConfigColumns){
                            BigDecimal value = entry.getBigDecimal(column);
                            if(value == null){
                                value = BigDecimal.ZERO;
                            }
                            if (isNeedInverse){
                                // Whatever sign a value had, it ends up fixed by direction.
                                // Example: 100 and -100 both become -100 when inverse, and both
                                // become 100 otherwise. A missing value is written as 0.
                                value = value.abs().negate();
                            }else{
                                value = value.abs();
                            }
                            entry.set(column,value);
                        }
                    }
                }
            }
        }

        // One Lock covers every scheme in this call. It is closed in finally, so the archive locks
        // taken by tryLock end when check returns or throws.
        Lock lock = new Lock();
        try {
            // 预加载档案校验
            ArchiveValidator validator = new ArchiveValidator();
            for (CreditScheme scheme : schemes) {
                CreditPluginProxy pluginProxy = new CreditPluginProxy(scheme,context,facade);

                List<JournalGroup> journalGroups = pluginProxy.buildJournals(billList);

                // 获取档案
                List<DimensionValue> dimensionValues = getDimensionValues(journalGroups);
                // This first load happens before any lock. It only finds out whether archives
                // exist, so that bills with no archive are reported without taking a lock.
                ArchiveCollection preloadArchives = pluginProxy.loadArchives(dimensionValues);

                // 档案信息校验
                List<CheckResult> preloadValidateResult = validator.validate(journalGroups, preloadArchives);
                results.addAll(preloadValidateResult);

                // 档案不存在，预加载直接退出，不尝试获取档案锁
                if(ObjectUtils.isEmpty(preloadArchives)){
                    continue;
                }

                // 尝试获取档案锁
                tryLock(journalGroups, lock, results,"CHECK");

                // 获取数据
                ArchiveCollection archives = pluginProxy.loadArchives(dimensionValues);

                // 档案信息校验
                List<CheckResult> validateResult = validator.validate(journalGroups, archives);
                results.addAll(validateResult);

                // 信用校验
                List<CheckResult> checkResults = pluginProxy.check(journalGroups, archives);
                // Scheme validation, archive validation, lock failures and credit check results
                // all go into one list. A bill can therefore have several results.
                results.addAll(checkResults);
            }
            return results;
        } finally {
            lock.close();
        }
    }

    /**
     * 尝试获取档案锁
     * @param journalGroups 生成的流水组
     * @param lock 便携锁
     * @param results 信用检查结果
     * @param timepoint 加锁时点
     */
    private List<String> tryLock(List<JournalGroup> journalGroups, Lock lock, List<CheckResult> results,String timepoint) {
        // Locks one key per journal, in the form schemeId:dimensionValue. Example: scheme 1001
        // with dimension value "C01" gives "1001:C01". The method returns only the keys acquired.
        // Null or empty input returns an empty list.
        List<String> lockKeys = new ArrayList<>();
        List<String> failLockKeys = new ArrayList<>();
        if (journalGroups == null || journalGroups.size() < 1){
            logger.info("CreditService.tryLock 入参流水组 journalGroups is null");
            return lockKeys;
        }

        List<CheckResult> unlockArchiveList = new ArrayList<>(journalGroups.size());
        // An explicit iterator is used so that a group whose lock fails can be removed from the
        // caller's list while the loop is running.
        for (Iterator<JournalGroup> journalGroupIterator=journalGroups.iterator();journalGroupIterator.hasNext();) {
            JournalGroup journalGroup=journalGroupIterator.next();
            for (Journal journal : journalGroup.getJournals()){
                String lockKey = journal.getScheme().getId() + ":" + journal.getDimensionValue().getValue();
                // On the first key that cannot be locked, the whole journal group is dropped. Keys
                // already acquired for earlier journals of the same group stay held and stay in
                // lockKeys.
                if (!lock.tryLock(lockKey)) {
                    failLockKeys.add(lockKey);
                    CheckResult checkResult = new CheckResult(journalGroup.getScheme(), journalGroup.getMainEntityKey());
                    checkResult.setSuccess(false);
                    checkResult.setBillno(journalGroup.getBillNo());
                    String messageTemplate = ResManager.loadKDString("单据对应的信用档案存在并发锁“%s”，请稍后再试。", "CreditService_3", "scmc-ccm-business");
                    checkResult.setMessage(String.format(messageTemplate , lockKey));
                    results.add(checkResult);
                    unlockArchiveList.add(checkResult);
                    // 移除加锁失败的流水组，并在独立事务中记录失败流水
                    journalGroupIterator.remove();
                    // A ccm_journal_failrecord row records the bill, entity, operation, scheme and
                    // the caller's timepoint tag (CHECK, UPDATE, REBUILD_H or REBUILD_N), with
                    // status "0".
                    DynamicObject journalFailRecord = new DynamicObject(EntityMetadataCache.getDataEntityType("ccm_journal_failrecord"));
                    journalFailRecord.set("billid",journal.getMainBillId());
                    journalFailRecord.set("mainentitykey",journal.getMainEntityKey());
                    journalFailRecord.set("optype", journal.getOp());
                    journalFailRecord.set("timepoint", timepoint);
                    journalFailRecord.set("scheme",journal.getScheme().getId());
                    journalFailRecord.set("status", "0");
                    journalFailRecord.set("createtime", new Date());
                    // The failure record is saved in its own requiresNew transaction, so it is
                    // kept even when the caller's transaction later rolls back.
                    try(TXHandle tx = TX.requiresNew()) {
                        SaveServiceHelper.save(new DynamicObject[]{journalFailRecord});
                    }
                    // Stops the inner loop after removing the group. The remaining journals of
                    // that group are not tried, and locking carries on with the next group.
                    break;
                }
                lockKeys.add(lockKey);
            }

        }
        // Lock failures are also written to the credit log as a batch, after all groups have been
        // tried.
        CcmLogHelper.writeUnLockArchiveLog(unlockArchiveList);
        logger.info("trylock success key : {},fail key : {}",lockKeys, failLockKeys);
        return lockKeys;
    }


    /**
     * 事务提交/回滚后自动解锁档案
     */
    private void unlockAllOnEnded(Lock lock) {
        // Registers a commit listener that releases every key the Lock holds once the current
        // transaction ends, whether it committed or rolled back. A null lock registers nothing.
        if (lock != null) {
            TX.addCommitListener(new CommitListener() {
                @Override
                public void onEnded(boolean rollbacked) {
                    lock.unlockAll();
                }
            });
        }
    }

    /**
     * 执行方案校验
     * @param schemes 方案
     */
    private void checkScheme(List<CreditScheme> schemes){
        // Throws on the first invalid scheme. Schemes after it are not validated.
        SchemeValidator schemeValidator = new SchemeValidator();
        for (CreditScheme scheme : schemes) {
            CheckResult validateResult = schemeValidator.validate(scheme);
            if (!validateResult.isSuccess()) {
                throw new KDBizException(validateResult.getMessage());
            }
        }
    }

    /**
     * 执行方案校验
     */
    private void checkScheme(List<CreditScheme> schemes, List<CheckResult> results){
        // Behaves like the one-argument variant, but first appends the failing result. This way
        // the catch block in updateAndReturnLock can write that result to the credit log before
        // rethrowing.
        SchemeValidator schemeValidator = new SchemeValidator();
        for (CreditScheme scheme : schemes) {
            CheckResult validateResult = schemeValidator.validate(scheme);
            if (!validateResult.isSuccess()) {
                results.add(validateResult);
                throw new KDBizException(validateResult.getMessage());
            }
        }
    }

    /**
     * 减少信用余额
     */
    public List<CheckResult> reduceBalance(DynamicObject[] bills, String operateKey) {
        // Both this method and increaseBalance delegate to update. Whether the balance is reduced
        // or restored depends on how the operate key compares with the scheme's update op, not on
        // which method was called.
        logger.info("扣减信用余额 reduceBalance begin : " + System.currentTimeMillis());
        return update(bills, operateKey);
    }

    /**
     * 增加信用余额
     */
    public List<CheckResult> increaseBalance(DynamicObject[] bills, String operateKey) {
        logger.info("增加信用余额 increaseBalance begin : " + System.currentTimeMillis());
        return update(bills, operateKey);
    }

    /**
     * 更新信用余额
     */
    public Map<String,List> updateAndReturnLock(DynamicObject[] bills, String operateKey) {

        // The whole update runs in a new transaction. The catch block below marks it for rollback
        // and rethrows, so journals and archives are saved either together or not at all.
        try(TXHandle txHandle = TX.requiresNew()) {

            StringBuilder logStrBuilder=new StringBuilder("UPDATECREDIT:").append(lineSeparator);
            logStrBuilder.append("begin:").append(new Date(System.currentTimeMillis())).append(lineSeparator);
            // 如果单据为空 直接返回
            if (bills == null || bills.length == 0) return new HashMap<>();
            CreditContext context = createContext(bills, operateKey, "UPDATE");
            CcmLogHelper.startCreditLogForService(bills,operateKey,"UPDATE");
            logStrBuilder.append("1.createContext:").append(SerializationUtils.toJsonString(context)).append(lineSeparator);
            List<CreditScheme> schemes =getSchemes(bills, context,facade);
            logStrBuilder.append("2.getSchemes: scheme.size :").append(schemes!=null? schemes.size():0).append(lineSeparator);
            List<CheckResult> results = new LinkedList<>();

            Lock lock = new Lock();
            List<String> lockKeys = new ArrayList<>();
            long updatetryLockTime = 0;
            try {
                // A failing scheme throws into the catch block below, which records the result,
                // rolls back and rethrows.
                checkScheme(schemes,results);
                logStrBuilder.append("3.checkScheme: scheme.size :").append(schemes!=null? schemes.size():0).append(lineSeparator);

                CcmLogHelper.writeCreateSchemeLog(schemes);

                List<JournalGroup> saveableJournalGroups = new LinkedList<>();
                List<JournalGroup> deleteableJournalGroups = new LinkedList<>();
                List<CreditArchive> updateableArchives = new LinkedList<>();

                // Bill ids select the journals saved earlier for these bills when the operation is
                // a reversal.
                Set<Long> billIds = Arrays.stream(bills).map(bill -> bill.getLong("id")).collect(Collectors.toSet());
                List<DynamicObject> billList = Arrays.asList(bills);

                ArchiveValidator validator = new ArchiveValidator();
                logStrBuilder.append("4.begin loopSchemes :").append(lineSeparator);
                for (CreditScheme scheme : schemes) {
                    // A null scheme in the list is skipped, not treated as an error.
                    if (scheme == null){
                        continue;
                    }
                    //判断操作是正向，还是反向
                    String updateOp = scheme.getBillStrategy(context.getEntityKey()).getUpdateOp();
                    // isSchemeMatch kept only strategies whose update op equals the operate key or
                    // whose reverse ops contain it. So any key other than the update op here means
                    // a reversal. Example: update op "audit" with operate key "unaudit" gives
                    // isReverse=true.
                    boolean isReverse = !Objects.equals(updateOp, context.getOperateKey());
                    logStrBuilder.append("4.loopSchemeid :");
                    logStrBuilder.append(scheme.getId()).append("---updateop: ").append(updateOp).append("---isReverse = ").append(isReverse).append(lineSeparator);
                    CreditPluginProxy pluginProxy = new CreditPluginProxy(scheme, context, facade);

                    List<JournalGroup> journalGroups = null;
                    if (isReverse) {
                        //当前操作同时反向多个单据策略时，收集这些策略的更新操作
                        boolean isReverseForMultiBs = false;
                        Set<String> updateOpSet = new HashSet<>(16);
                        // When the scheme reverses across all bill strategies, every strategy for
                        // this entity that lists the operate key as a reverse op is counted.
                        // Example: strategies with update ops "audit" and "submit" both reversing
                        // on "unaudit" give count 2, and updateOpSet becomes {audit, submit}.
                        if (scheme.isReverseForAllBS()){
                            int count = 0;
                            for (BillStrategy bs : scheme.getBillStrategies()){
                                if (context.getEntityKey().equals(bs.getEntityKey()) && bs.getReverseOps().contains(operateKey)){
                                    count++;
                                    updateOpSet.add(bs.getUpdateOp());
                                }
                            }
                            if (count > 1){
                                isReverseForMultiBs = true;
                            }
                        }

                        if (isReverseForMultiBs){
                            logStrBuilder.append("5.journal: isReverse = ").append(isReverse).append(" ---isReverseForMultiBs = true --- updateOpSet = ").append(updateOpSet).append(lineSeparator);
                            // With several reversed strategies, journals saved under all their
                            // update ops are loaded, so a single reversal undoes each of them.
                            journalGroups = facade.loadJournals(scheme, context.getEntityKey(), updateOpSet, billIds);
                        } else {
                            journalGroups = facade.loadJournals(scheme, context.getEntityKey(), updateOp, billIds);
                        }

                        // Reversed journals are only collected here. They are deleted after the
                        // loop, and only if deleteInvalidJournalGroup has not taken them back out.
                        if(journalGroups != null) deleteableJournalGroups.addAll(journalGroups);
                        logStrBuilder.append("5.journal: isReverse = true").append("---loadJournals.size : ").append(journalGroups!=null? journalGroups.size():0).append(lineSeparator);
                    } else {
                        // For a forward operation, new journals are built from the bills and saved
                        // after the loop.
                        journalGroups = pluginProxy.buildJournals(billList);
                        if(journalGroups != null)saveableJournalGroups.addAll(journalGroups);
                        logStrBuilder.append("5.journal: isReverse = false").append("---buildJournalGroups.size : ").append(journalGroups!=null? journalGroups.size():0).append(lineSeparator);
                    }
                    CcmLogHelper.writeCreateJournalLog(scheme,journalGroups);

                    // 获取档案
                    List<DimensionValue> dimensionValues = getDimensionValues(journalGroups);
                    logStrBuilder.append("5.journal: dimensionValues").append(dimensionValues!=null ? SerializationUtils.toJsonString(dimensionValues):0).append(lineSeparator);
                    // Preload without a lock, as in check. It finds out whether archives exist
                    // before any lock is requested.
                    ArchiveCollection preloadArchives = pluginProxy.loadArchives(dimensionValues);

                    // 档案信息校验
                    List<CheckResult> preloadValidateResult = validator.validate(journalGroups, preloadArchives, true);
                    results.addAll(preloadValidateResult);
                    logStrBuilder.append("6.archive_validate_preloadArchives: ").append(SerializationUtils.toJsonString(preloadValidateResult)).append(lineSeparator);
                    // 档案不存在，预加载直接退出，不尝试获取档案锁
                    if(ObjectUtils.isEmpty(preloadArchives)){
                        logStrBuilder.append("6.archive_validate_preloadArchives: noarchives,continue nextScheme.").append(lineSeparator);
                        continue;
                    }

                    logStrBuilder.append("7.trylock first time begin: ").append(new Date(System.currentTimeMillis())).append(lineSeparator);
                    // 尝试获取档案锁
                    lockKeys.addAll(tryLock(journalGroups, lock, results,"UPDATE"));
                    logStrBuilder.append("7.trylock first time end: ").append(new Date(System.currentTimeMillis())).append(lineSeparator);
                    // 获取数据
                    ArchiveCollection archives = pluginProxy.loadArchives(dimensionValues);
                    CcmLogHelper.writeArchiveBeforeLog(scheme,archives);
                    // 档案信息校验
                    List<CheckResult> validateResult = validator.validate(journalGroups, archives, true);
                    results.addAll(validateResult);
                    // 如果删除的journalGroup在校验后失败的话，则不进行删除
                    if (isReverse && results.size() > 0) {
                        deleteInvalidJournalGroup(deleteableJournalGroups,results);
                    }
                    // 更新档案
                    List<CheckResult> updateResults = pluginProxy.update(journalGroups, archives, isReverse);
                    results.addAll(updateResults);
                    // Archives from all schemes are gathered and saved in one call after the loop.
                    updateableArchives.addAll(archives.values());
                    CcmLogHelper.writeArchiveAfterLog(scheme,archives);
                }
                logger.info(logStrBuilder.toString());
                // Old journals are deleted, new ones saved, then archives saved. All three run in
                // the requiresNew transaction opened above, so a failure in any of them rolls back
                // all three.
                facade.deleteJournals(deleteableJournalGroups);
                facade.saveJournals(saveableJournalGroups);
                facade.saveArchives(updateableArchives);
                Map<String,List> resultMap=new HashMap<>();
                resultMap.put("checkResults", results);
                resultMap.put("lockKeys", lockKeys);
                // On success the locks are released by the commit listener when the transaction
                // ends. Keys are also returned so that update can force-release them.
                unlockAllOnEnded(lock);
                CcmLogHelper.writeCreditLog(results);
                return resultMap;
            } catch (Exception ex) {
                CcmLogHelper.collectUpdateExpResult(bills, operateKey, results, ex.toString());
                CcmLogHelper.collectExpLog(ex);

                // 手工回滚事务
                txHandle.markRollback();

                logger.error(String.valueOf(ex.getMessage()).concat(Arrays.toString(ex.getStackTrace())));
                lock.close();
                // 异常后尝试解锁档案，不等事务结束
                long closeLockTime = System.currentTimeMillis();
                logger.info("更新信用余额 update---本次分布式锁（创建时间） ： " + updatetryLockTime + "({})",new Date(updatetryLockTime));
                logger.info("更新信用余额 update---本次分布式锁（释放时间） ： " + closeLockTime + "({})",new Date(closeLockTime));
                logger.info("更新信用余额 update---本次分布式锁（创建到）耗时 ： {} ms。",closeLockTime - updatetryLockTime);
                throw ex;
            }

        }
    }

    /**
     * 更新信用余额,更新完成后进行解锁
     */
    public List<CheckResult> update(DynamicObject[] bills, String operateKey) {
        // Calls updateAndReturnLock, then force-releases the returned distributed lock keys in
        // finally. If updateAndReturnLock throws, lockKeys stays empty, because the catch block
        // there already closed the lock.
        List<String> lockKeys = new ArrayList<>();
        try{
            Map<String,List> resMap = updateAndReturnLock(bills,operateKey);
            if (resMap.get("lockKeys") != null){
                lockKeys.addAll(resMap.get("lockKeys"));
            }
            // The cast-free return relies on the "checkResults" entry holding CheckResult objects.
            // The map holds nothing under that key when the bills were empty.
            return resMap.get("checkResults");
        }finally {
            if (lockKeys.size() > 0){
                DLock.forceUnlock(lockKeys.toArray(new String[0]));
                logger.info("更新信用余额，释放锁：" + lockKeys);
            }
        }
    }

    /**
     * 校验失败的单据对应的流水组从待删除列表中移除，不做删除
     */
    private void deleteInvalidJournalGroup(List<JournalGroup> deleteableJournalGroups,List<CheckResult> results){
        // Results without a bill number, and successful results, are ignored. For each failed
        // result, at most one pending deletion with the same scheme id and bill number is removed.
        // Example: a failure for bill "SO-1" under scheme 5 keeps the first scheme-5 group of
        // "SO-1" out of deleteJournals.
        for(CheckResult info : results){
            String expBillNo = info.getBillno();
            if(expBillNo != null && !"".equals(expBillNo)){
                long schemeId = info.getSchemeId();
                boolean success = info.isSuccess();
                if(success){
                    continue;
                }
                Iterator<JournalGroup> iterator = deleteableJournalGroups.iterator();
                while(iterator.hasNext()){
                    JournalGroup journalGroup = iterator.next();
                    String billNo = journalGroup.getBillNo();
                    if(billNo != null && !"".equals(billNo)){
                        long id = journalGroup.getScheme().getId();
                        if(schemeId == id && expBillNo.equals(billNo)){
                            iterator.remove();
                            break;
                        }
                    }
                }
            }
        }
    }

    private List<DimensionValue> getDimensionValues(List<JournalGroup> journals) {
        // Produces one entry per journal, in order, with duplicates kept. Null input gives an
        // empty list, so archive loading is asked for nothing.
        List<DimensionValue> dimensionValues = new LinkedList<>();
        if (journals == null){
            return dimensionValues;
        }
        for (JournalGroup journalGroup : journals) {
            for (Journal journal : journalGroup.getJournals()) {
                dimensionValues.add(journal.getDimensionValue());
            }
        }
        return dimensionValues;
    }

    /**
     * 构造执行上下文
     * @param bills 单据
     * @param operateKey 单据操作标识
     * @return 上下文对象
     */
    private CreditContext createContext(DynamicObject[] bills, String operateKey, String creditAction) {
        // The context is both returned and registered through CreditContext.set, so code reached
        // later during the same call can read the entity key, operate key and action.
        String entityKey = bills[0].getDataEntityType().getName();
        // 构造上下文
        CreditContext context = new CreditContext();
        context.setEntityKey(entityKey);
        context.setOperateKey(operateKey);
        context.setCreditAction(creditAction);
        CreditContext.set(context);
        return context;
    }

    /**
     * 获取限定维度的信用方案
     * @param bills 业务单据
     * @param context 单据上下文
     * @return 信用方案
     */
    private List<CreditScheme> getSchemes(DynamicObject[] bills, CreditContext context,CreditServiceFacade creditServiceFacade) {
        // Credit units are read from the bills, then each unit's schemes are filtered by
        // isSchemeMatch. addIfAbsent deduplicates by id, so a scheme shared by two units appears
        // once, at the position where it was first found.
        Set<Long> creditUnits = getBillOrgIds(bills, context,creditServiceFacade);
        Monitor.getDebugInfo().setOrgIds(creditUnits);
        List<CreditScheme> allSchemes = new LinkedList<>();
        for (Long orgId : creditUnits) {
            List<CreditScheme> schemes = creditServiceFacade.getSchemes(orgId);
            for (CreditScheme scheme: schemes) {
                if (isSchemeMatch(scheme, context)){
                    addIfAbsent(scheme, allSchemes);
                } else {
                    // Schemes that do not match are recorded in the debug monitor, not dropped
                    // silently.
                    Monitor.getDebugDetail(scheme).info(getClass(), "scheme not match");
                }
            }
        }
        return allSchemes;
    }

    /**
     * 获取单据行的信用单位标识 id. 如果组织字段在表头则只会一条组织
     *
     * @param bills 业务单据数据包
     * @param context 上下文
     * @return 信用单位 id 集合
     */
    private Set<Long> getBillOrgIds(DynamicObject[] bills, CreditContext context,CreditServiceFacade creditServiceFacade){
        // The entity's config names the org field. When that field sits on an entry, every row of
        // every bill adds its org; otherwise each bill contributes its header org.
        EntityConfig config = creditServiceFacade.getConfig(context.getEntityKey());
        Set<Long> creditUnits = new HashSet<>();
        Field orgField = config.getOrgField();

        // 组织字段在分录上时遍历分录行，否则取表头组织
       if(orgField.getEntryKey() != null){
           for (DynamicObject bill : bills) {
               DynamicObjectCollection entry = bill.getDynamicObjectCollection(orgField.getEntryKey());
               for (DynamicObject row : entry) {
                   DynamicObject creditUnit = row.getDynamicObject(orgField.getKey());
                   // Rows or bills with no org are skipped. The set collapses repeated org ids, so
                   // an org used on ten rows is queried once.
                   if (creditUnit != null) {
                       creditUnits.add(creditUnit.getLong("id"));
                   }

               }
           }
       }else{
               for (DynamicObject bill : bills) {
                   DynamicObject creditUnit = bill.getDynamicObject(orgField.getKey());
                   if (creditUnit != null) {
                       creditUnits.add(creditUnit.getLong("id"));
                   }

               }
       }
        return creditUnits;
    }

    /**
     * 检查方案是否匹配上下文
     * @param scheme 信用方案
     * @param context 信用上下文
     * @return true——匹配， false——不匹配
     */
    private boolean isSchemeMatch(CreditScheme scheme, CreditContext context){
        // Has a side effect: strategies for this entity whose operation does not match are removed
        // from the scheme's own list. Strategies for other entities are kept. The scheme matches
        // if at least one strategy for this entity remains.
        List<BillStrategy> billStrategies = scheme.getBillStrategies();
        boolean isMatch = false;
        for (Iterator<BillStrategy> iterator = billStrategies.iterator(); iterator.hasNext(); ) {
            BillStrategy billStrategy = iterator.next();
            if (Objects.equals(billStrategy.getEntityKey(), context.getEntityKey())) {
                if (isOpMatch(billStrategy, context)) {
                    isMatch = true;
                } else {
                    iterator.remove();
                }
            }
        }
        return isMatch;
    }

    /**
     * 判断方案是否匹配信用上下文中的操作
     * @param billStrategy 信用单据方案
     * @param context 信用上下文
     * @return true——匹配， false——不匹配
     */
    private boolean isOpMatch(BillStrategy billStrategy, CreditContext context){
        // CHECK needs the operate key among the strategy's check ops. UPDATE accepts either the
        // update op or any reverse op. QUERYBALANCE accepts every strategy. Any other action
        // matches nothing.
        if("CHECK".equals(context.getCreditAction())){
            return billStrategy.getCheckOps().contains(context.getOperateKey());
        } else if ("UPDATE".equals(context.getCreditAction())){
            return Objects.equals(context.getOperateKey(), billStrategy.getUpdateOp()) || billStrategy.getReverseOps().contains(context.getOperateKey());
        } else if ("QUERYBALANCE".equals(context.getCreditAction())){
            return true;
        }
        return false;
    }

    /**
     * 把方案添加到集合，如果方案在集合中没有
     * @param scheme 信用方案
     * @param schemes 方案集合
     */
    private void addIfAbsent(CreditScheme scheme, List<CreditScheme> schemes){
        // Linear scan by scheme id. The list stays small (one entry per distinct scheme), so the
        // quadratic cost is negligible.
        for (CreditScheme s : schemes) {
            if (Objects.equals(scheme.getId(), s.getId())){
                return;
            }
        }
        schemes.add(scheme);
    }


    /**
     * 重建流水
     */
    public List<CheckResult> rebuildJournal(DynamicObject[] bills, String operateKey) {
        // Uses the UPDATE action, so schemes are picked by update and reverse ops. Every scheme is
        // validated first, and the method returns an empty list once all schemes have been
        // rebuilt.
        if(bills == null || bills.length < 1){
            return new ArrayList<>(0);
        }
        CreditContext context = createContext(bills, operateKey, "UPDATE");// 更新方案
        List<CreditScheme> schemes = getSchemes(bills, context,facade);
        checkScheme(schemes);

        try( Lock lock = new Lock()) {
            for (CreditScheme scheme : schemes) {
                rebuildJournal0(scheme, context, bills);
            }
            return new LinkedList<>();
        }
    }


    /**
     * 重建流水
     */
    public void rebuildJournal(CreditScheme scheme, DynamicObject[] bills, String operateKey) {
        // Rebuilds for a scheme the caller provides. It skips scheme matching and scheme
        // validation and returns nothing.
        if(bills == null || bills.length < 1){
            return;
        }
        CreditContext context = createContext(bills, operateKey, "UPDATE");// 更新方案
        rebuildJournal0(scheme,context,bills);
    }


    /**
     * 按参数中的方案 schemeId 重建流水
     */
    public List<CheckResult> rebuildJournals(DynamicObject[] bills, String operateKey,Map<String, Object> parameters){
        // The scheme id must be present and stored as a Long, since it is cast directly. The
        // scheme is read through SchemeReader instead of the facade, and only the first scheme
        // returned is used.
        if(bills == null || bills.length < 1 || parameters == null || parameters.get("schemeId") == null){
            return new ArrayList<>(0);
        }
        CreditContext context = createContext(bills, operateKey, "UPDATE");// 更新方案
        Set<Long> schemeIdSet = new HashSet<>();
        schemeIdSet.add((Long)parameters.get("schemeId"));
        List<CreditScheme> schemesList =  new SchemeReader().getSchemes(schemeIdSet);
        if(schemesList == null || schemesList.isEmpty()){
            return new ArrayList<>(0);
        }
        CreditScheme scheme = schemesList.get(0);
        // Only this one scheme is validated; an invalid scheme throws before anything is rebuilt.
        checkScheme(Collections.singletonList(scheme));
        rebuildJournal0(scheme,context,bills);
        return new LinkedList<>();
    }

    /**
     * 重建流水
     */
    private void rebuildJournal0(CreditScheme scheme, CreditContext context, DynamicObject[] bills) {
        // Each rebuild opens its own Lock in try-with-resources, so the locks are released when
        // this scheme's rebuild returns.
        Set<Long> billIds = Arrays.stream(bills).map(bill -> bill.getLong("id")).collect(Collectors.toSet());
        List<DynamicObject> billList = Arrays.asList(bills);
        try(Lock lock = new Lock()){
            CreditPluginProxy pluginProxy = new CreditPluginProxy(scheme, context, facade);
            List<CheckResult> results = new LinkedList<>();
            // 上次收集的流水
            List<JournalGroup> pastSavedJournals = facade.loadJournals(scheme, context.getEntityKey(), context.getOperateKey(), billIds);

            // 尝试获取档案锁
            tryLock(pastSavedJournals, lock, results,"REBUILD_H");

            // 重新创建流水组
            List<JournalGroup> journalGroups = pluginProxy.buildJournals(billList);

            // 尝试获取档案锁
            tryLock(journalGroups, lock, results,"REBUILD_N");

            // 合并档案维度值
            List<DimensionValue> dimensionValues = getDimensionValues(journalGroups);
            List<DimensionValue> pastDimensionValues = getDimensionValues(pastSavedJournals);
            List<DimensionValue> allDimensionValues = new LinkedList<>();
            // Old and new dimension values are merged so that archives touched by either set are
            // loaded. This covers a bill whose dimension changed since its journals were saved.
            allDimensionValues.addAll(dimensionValues);
            allDimensionValues.addAll(pastDimensionValues);

            // 加载档案
            ArchiveCollection archives = pluginProxy.loadArchives(allDimensionValues);

            // 老流水冲回, 新流水计算
            ArchiveValidator validator = new ArchiveValidator();
            // Only the new journal groups are validated against the archives.
            List<CheckResult> validateResult = validator.validate(journalGroups, archives);
            results.addAll(validateResult);

            // 先联动更新, 再保存流水
            pluginProxy.update(pastSavedJournals, archives, true);
            pluginProxy.update(journalGroups, archives, false);

            // 删除老的流水
            facade.deleteJournals(pastSavedJournals);

            // 保存流水/档案
            facade.saveJournals(journalGroups);
            facade.saveArchives(archives.values());
        }
    }

    /**
     * Returns one row per normal amount archive (check type KZFW001) that matches the dimension
     * number and values. An unknown dimension, or empty input, returns an empty list.
     */
    public List<QueryAmountSumResult> queryAmountSum(String dimension, List<String> dimensionValues) {
        List<QueryAmountSumResult> results = new ArrayList<>();

        if(StringUtils.isEmpty(dimension) || dimensionValues == null || dimensionValues.isEmpty()){
            return results;
        }

        //判断信用维度是否存在
        QFilter dimensionFilter = new QFilter("number","=",dimension);
        // The dimension is looked up by number through the cache. A missing record or a
        // non-positive id means there is nothing to query.
        DynamicObject dimensionObject = BusinessDataServiceHelper.loadSingleFromCache("ccm_dimension", new QFilter[]{dimensionFilter});
        if(dimensionObject == null || dimensionObject.getPkValue() == null
                || (Long) dimensionObject.getPkValue() <= 0){
            return results;
        }

        //查询信用档案
        DynamicObject[] archives = queryArchives(dimension, dimensionValues, "KZFW001");
        if(archives == null){
            return results;
        }

        List<DynamicObject> normalArchives = getNormalArchives(archives);
        // Temporary archives are keyed by the id of the normal archive they relate to, so their
        // quotas add onto that archive's quota.
        Map<Long, BigDecimal> tmpArchivesData = getTmpArchivesData(archives);
        for (DynamicObject archive : normalArchives) {
            QueryAmountSumResult result = new QueryAmountSumResult();
            Long archiveId = archive.getLong("id");
            DynamicObject scheme = archive.getDynamicObject("scheme");
            DynamicObject currency = scheme.getDynamicObject("currency");
            String dimensionValue = archive.getString("dimensionvalue");
            BigDecimal quotaAmt = archive.getBigDecimal("quota");
            BigDecimal quotaTmpAmt = BigDecimal.ZERO;
            if(tmpArchivesData.get(archiveId)!=null){
                quotaTmpAmt = tmpArchivesData.get(archiveId);
            }
            BigDecimal reduceAmt = archive.getBigDecimal("reducesum");
            BigDecimal increaseAmt = archive.getBigDecimal("increasesum");
            // Available = quota + temporary quota − reduced sum + increased sum. Example: 1000 +
            // 200 − 500 + 100 = 800.
            BigDecimal availableQuotaAmt = quotaAmt.add(quotaTmpAmt).subtract(reduceAmt).add(increaseAmt);

            result.setDimension(dimension);
            result.setDimensionValue(dimensionValue);
            result.setScheme(scheme.getString("name"));
            result.setSchemeId((Long)scheme.getPkValue());
            result.setCurrency(currency.getString("name"));
            result.setCurrencyId((Long)currency.getPkValue());
            result.setQuotaAmt(quotaAmt);
            result.setQuotaTmpAmt(quotaTmpAmt);
            result.setReduceAmt(reduceAmt);
            result.setIncreaseAmt(increaseAmt);
            result.setAvailableQuotaAmt(availableQuotaAmt);

            results.add(result);
        }
        return results;
    }

    //KZFW002：已超期天数；KZFW006：超期总金额（当前时间 - 计算基准日期 > 0）
    public List<QueryDaySumResult> queryDaySum(String dimension, List<String> dimensionValues) {

        // Same selection as queryAmountSum, but for overdue-day archives (KZFW002). Each row also
        // carries the largest overdue days found among that dimension value's overdue bills.
        List<QueryDaySumResult> results = new ArrayList<>();

        if(StringUtils.isEmpty(dimension) || dimensionValues == null || dimensionValues.isEmpty()){
            return results;
        }
        //判断信用维度是否存在
        QFilter dimensionFilter = new QFilter("number","=",dimension);
        DynamicObject dimensionObject = BusinessDataServiceHelper.loadSingleFromCache("ccm_dimension", new QFilter[]{dimensionFilter});
        if(dimensionObject == null || dimensionObject.getPkValue() == null
                || (Long) dimensionObject.getPkValue() <= 0){
            return results;
        }

        //查询信用档案
        DynamicObject[] archives = queryArchives(dimension, dimensionValues, "KZFW002");
        if(archives == null){
            return results;
        }

        List<DynamicObject> normalArchives = getNormalArchives(archives);
        Map<Long, BigDecimal> tmpArchivesData = getTmpArchivesData(archives);

        // Overdue bills are gathered once per scheme, keyed by scheme id and then by dimension
        // value string, before the loop reads them.
        Map<Long,Map<String, Object[]>> overdueBillsMap = getOverdueBillsMap(normalArchives,(Long) dimensionObject.getPkValue());

        for (DynamicObject archive : normalArchives) {
            QueryDaySumResult result = new QueryDaySumResult();
            Long archiveId = archive.getLong("id");
            DynamicObject scheme = archive.getDynamicObject("scheme");
            Long schemeId = (Long)scheme.getPkValue();
            String dimensionValue = archive.getString("dimensionvalue");
            BigDecimal quotaDay = archive.getBigDecimal("quota");
            BigDecimal quotaTmpDay = BigDecimal.ZERO;
            if(tmpArchivesData.get(archiveId)!=null){
                quotaTmpDay = tmpArchivesData.get(archiveId);
            }
            BigDecimal maxOverdueDay = BigDecimal.ZERO;
            Map<String, Object[]> overdueBillsDataMap = overdueBillsMap.get(schemeId);
            if(overdueBillsDataMap != null){
                Object[] overdueBillsData = overdueBillsDataMap.get(dimensionValue);
                // The stored date is the earliest calculation date seen. Days overdue are counted
                // from it to now, and only a positive count is reported. Example: a date 12 days
                // ago gives 12; a future date leaves 0.
                if(overdueBillsData != null && overdueBillsData[Code_MAXOVERDUEDAY] != null){
                    Date overdueBillsDate = (Date) overdueBillsData[Code_MAXOVERDUEDAY];
                    Date now = new Date();
                    int billOverdueDays = DateUtils.getDiffDays(overdueBillsDate, now);
                    if(billOverdueDays > 0) {
                        maxOverdueDay = new BigDecimal(billOverdueDays);
                    }
                }
            }

            result.setDimension(dimension);
            result.setDimensionValue(dimensionValue);
            result.setScheme(scheme.getString("name"));
            result.setSchemeId((Long)scheme.getPkValue());
            result.setQuotaDay(quotaDay);
            result.setQuotaTmpDay(quotaTmpDay);
            result.setMaxOverdueDay(maxOverdueDay);
            results.add(result);
        }
        return results;
    }

    /**
     * Same selection for overdue-amount archives (KZFW006). Each row also reports the summed
     * overdue amount of that dimension value's bills, converted to the scheme currency.
     */
    public List<QueryOverdueAmtResult> queryOverdueAmt(String dimension, List<String> dimensionValues) {
        List<QueryOverdueAmtResult> results = new ArrayList<>();

        if(StringUtils.isEmpty(dimension) || dimensionValues == null || dimensionValues.isEmpty()){
            return results;
        }
        //判断信用维度是否存在
        QFilter dimensionFilter = new QFilter("number","=",dimension);
        DynamicObject dimensionObject = BusinessDataServiceHelper.loadSingleFromCache("ccm_dimension", new QFilter[]{dimensionFilter});
        if(dimensionObject == null || dimensionObject.getPkValue() == null
                || (Long) dimensionObject.getPkValue() <= 0){
            return results;
        }

        //查询信用档案
        DynamicObject[] archives = queryArchives(dimension, dimensionValues, "KZFW006");
        if(archives == null){
            return results;
        }

        List<DynamicObject> normalArchives = getNormalArchives(archives);
        Map<Long, BigDecimal> tmpArchivesData = getTmpArchivesData(archives);

        Map<Long,Map<String, Object[]>> overdueBillsMap = getOverdueBillsMap(normalArchives,(Long) dimensionObject.getPkValue());

        for (DynamicObject archive : normalArchives) {
            QueryOverdueAmtResult result = new QueryOverdueAmtResult();
            Long archiveId = archive.getLong("id");
            DynamicObject scheme = archive.getDynamicObject("scheme");
            DynamicObject currency = scheme.getDynamicObject("currency");
            Long schemeId = (Long)scheme.getPkValue();
            String dimensionValue = archive.getString("dimensionvalue");
            BigDecimal quotaOverdueAmt = archive.getBigDecimal("quota");
            BigDecimal tmpOverdueAmt = BigDecimal.ZERO;
            if(tmpArchivesData.get(archiveId)!=null){
                tmpOverdueAmt = tmpArchivesData.get(archiveId);
            }
            BigDecimal actualOverdueAmt =  BigDecimal.ZERO;
            Map<String, Object[]> overdueBillsDataMap = overdueBillsMap.get(schemeId);
            if(overdueBillsDataMap != null){
                Object[] overdueBillsData = overdueBillsDataMap.get(dimensionValue);
                // With no overdue bills for this scheme or dimension value, the actual overdue
                // amount stays 0.
                if(overdueBillsData != null && overdueBillsData[Code_SUMOVERDUEAMT] != null){
                    actualOverdueAmt = (BigDecimal)overdueBillsData[Code_SUMOVERDUEAMT];
                }
            }

            result.setDimension(dimension);
            result.setDimensionValue(dimensionValue);
            result.setScheme(scheme.getString("name"));
            result.setSchemeId((Long)scheme.getPkValue());
            result.setCurrency(currency.getString("name"));
            result.setCurrencyId((Long)currency.getPkValue());
            result.setQuotaOverdueAmt(quotaOverdueAmt);
            result.setTmpOverdueAmt(tmpOverdueAmt);
            result.setActualOverdueAmt(actualOverdueAmt);

            results.add(result);
        }
        return results;
    }

    /**
     * Builds scheme id → dimension value string → [earliest calculation date, summed amount]. Each
     * scheme is queried once, even when several archives share it.
     */
    private Map<Long,Map<String, Object[]>> getOverdueBillsMap(List<DynamicObject> normalArchives,Long dimensionId) {
        //超期单据信息 scheme->dimensionvalue------>maxoverduedate,sumoverdueamt
        Map<Long,Map<String, Object[]>> overdueBillsMap = new HashMap<Long,Map<String, Object[]>>(16);

        DimensionReader dimensionReader = new DimensionReader();
        Dimension dimension = dimensionReader.getDimension(dimensionId);
        DimensionEntryFieldMapper dimensionEntryFieldMapper = new DimensionEntryFieldMapper(dimension.getId());

        // All archives' dimension values go into one list, so each scheme's query covers every
        // requested value, not only the values of that scheme's own archives.
        List<DimensionValue> dimensionValues = new LinkedList<>();
        for (DynamicObject numberArchive : normalArchives) {
            DimensionValue dimensionValue = new DimensionValue(dimension);
            dimensionValue.setValue(numberArchive.getString("dimensionvalue"));
            dimensionValues.add(dimensionValue);
        }

        for (DynamicObject archive : normalArchives) {
            DynamicObject schemeObject = archive.getDynamicObject("scheme");
            Long schemeId = (Long)schemeObject.getPkValue();
            SchemeReader schemeReader = new SchemeReader();
            CreditScheme scheme = schemeReader.getScheme(schemeId);

            Map<String, Object[]> overdueBillsDataMap = new HashMap<>();
            // A scheme already computed, or one with no bill strategies, is skipped. Only the
            // first strategy of a scheme is used.
            if(overdueBillsMap.get(schemeId) != null || scheme.getBillStrategies() == null || scheme.getBillStrategies().isEmpty()){
                continue;
            }
            BillStrategy billStrategy = scheme.getBillStrategies().get(0);
            String entityKey = billStrategy.getAssingEntityKey();
            String calculateDate =billStrategy.getCalculateDate();
            String calculateAmt = billStrategy.getCalculateAmt();
            String assingEntityKey = billStrategy.getAssingEntityKey();
            // Field paths of the dimension roles are resolved against the config of the strategy's
            // assigned entity, which is also the entity the overdue bills are read from.
            EntityConfig entityConfig = facade.getConfig(entityKey);

            //获取所有超期单据,并且按方案维度分组
            DataSet billDataSet = queryOverdueBills(scheme,
                    dimension,
                    dimensionValues,
                    billStrategy).distinct();
            // Each bill row has its dimension value string rebuilt from the role fields, so it can
            // be grouped under the same key the archives use.
            for (Row billDataRow : billDataSet) {
                //重新获取dimensionValue

                List<Role> roles = scheme.getDimension().getRoles();
                DimensionValue dimensionValue = new DimensionValue(scheme.getDimension());
                for (Role role : roles) {
                    Field field = entityConfig.getField(role.getElement());
                    String entryKey = field.getEntryKey();
                    String fullName = field.getFullName();
                    String baseDataKey = dimensionEntryFieldMapper.getBaseDataKey(role.getRoleType());
                    MainEntityType roleBDEntityType = MetadataServiceHelper.getDataEntityType(baseDataKey);
                    //role基础资料如果包含主数据,要把维度里的id赋值成masterid.
                    if (roleBDEntityType != null && roleBDEntityType.findProperty("masterid") != null) {
                        MainEntityType assEntityType = MetadataServiceHelper.getDataEntityType(assingEntityKey);
                        IDataEntityProperty assProperty = assEntityType.getProperty(fullName);
                        if (!(assProperty instanceof BigIntProp)){
                            fullName = fullName + ".masterid";
                        }
                    }
                    StringBuilder fullNameStrBuf = new StringBuilder();
                    // Entry-level fields are read as entryKey.fullName. Header fields use fullName
                    // alone.
                    if (!StringUtils.isBlank(entryKey)) {
                        fullNameStrBuf.append(entryKey).append('.');
                    }
                    fullNameStrBuf.append(fullName);
                    Object roleValue = billDataRow.get(fullNameStrBuf.toString());

                    //role基础资料如果包含主数据,要把维度里的id赋值成masterid.
                    if (roleBDEntityType != null && roleBDEntityType.findProperty("masterid") != null) {
                        MainEntityType assEntityType = MetadataServiceHelper.getDataEntityType(assingEntityKey);


                        IDataEntityProperty assProperty = assEntityType.getProperty(fullName);
                        // When the bill stores a plain id, the base data row is queried by that id
                        // and its masterid is used instead. A missing row leaves the raw id in
                        // place.
                        if (assProperty instanceof BigIntProp){
                            QFilter q = new QFilter("id", "=", roleValue);
                            DynamicObject roleId = QueryServiceHelper.queryOne(baseDataKey, "masterid", new QFilter[]{q});
                            if(roleId!=null){
                                roleValue = roleId.getLong("masterid");
                            }
                        }
                    }

                    //信用单元处理
                    String roleType = role.getRoleType();
                    // For the CUSUNICODE role, the customer id is swapped for the id of the first
                    // ccm_cusunicode record whose entry lists that customer. With no match, the
                    // customer id is kept.
                    if("CUSUNICODE".equals(roleType)){
                        DynamicObjectCollection cusunicodes = QueryServiceHelper.query("ccm_cusunicode",
                                "id,entry.e_customer", new QFilter[]{new QFilter("entry.e_customer", "=", roleValue)});
                        if (cusunicodes != null && !cusunicodes.isEmpty()) {
                            roleValue = cusunicodes.get(0).getLong("id");
                        }
                    }
                    dimensionValue.putValue(role, roleValue);
                }
                String dimensionString = dimensionValue.getValue();
                //获取最大超期时间及超期金额
                Date billCalculateDate = new Date();//计算基准日期
                BigDecimal billCalculateAmt = BigDecimal.ZERO; //计算超期金额
                if(!StringUtils.isEmpty(calculateAmt)){
                    billCalculateAmt = billDataRow.getBigDecimal(calculateAmt);
                    Long billcurrency = billDataRow.getLong("billcurrency");
                    Long schemeCurrency = scheme.getCurrency();
                    Long schemeExratetable = scheme.getExchangeRateTable();
                    // Amounts in a currency other than the scheme's are multiplied by today's rate
                    // from the scheme's rate table. When no rate is found, the bill counts as 0.
                    if(schemeCurrency.longValue() != billcurrency.longValue()){
                        BigDecimal rate = getRate(billcurrency,schemeCurrency,schemeExratetable,new Date());
                        if(rate == null){
                            billCalculateAmt = BigDecimal.ZERO;
                        }else{
                            billCalculateAmt = billCalculateAmt.multiply(rate);
                        }
                    }
                }else{
                    billCalculateDate = billDataRow.getDate(calculateDate);
                }

                Object[] overdueBillsData;
                if(overdueBillsDataMap.get(dimensionString)!=null){
                    overdueBillsData = overdueBillsDataMap.get(dimensionString);
                    Date maxOverdueBillsDate = (Date)overdueBillsData[Code_MAXOVERDUEDAY];
                    // Of two bills with the same dimension value, the older calculation date is
                    // kept, so it gives the most days overdue. Amounts are added together.
                    if(maxOverdueBillsDate.after(billCalculateDate)){
                        maxOverdueBillsDate = billCalculateDate;
                    }
                    BigDecimal billCalculateAmtSum = (BigDecimal)overdueBillsData[Code_SUMOVERDUEAMT];
                    billCalculateAmtSum = billCalculateAmtSum.add(billCalculateAmt);
                    overdueBillsData[Code_MAXOVERDUEDAY] = maxOverdueBillsDate;
                    overdueBillsData[Code_SUMOVERDUEAMT] = billCalculateAmtSum;
                }else{
                    overdueBillsData = new Object[]{billCalculateDate,billCalculateAmt};
                }
                overdueBillsDataMap.put(dimensionString,overdueBillsData);
            }
            // The DataSet is closed after iteration, and the scheme's map is stored even when it
            // is empty. This marks the scheme as done for the check at the top of the loop.
            billDataSet.close();
            overdueBillsMap.put(schemeId,overdueBillsDataMap);
        }

        return overdueBillsMap;
    }

    private DataSet queryOverdueBills(CreditScheme scheme, Dimension dimension, List<DimensionValue> dimensionValues,
                                      BillStrategy billStrategy) {
        // The "id" selector is passed in; the helper builds the overdue-bill query from the
        // scheme, dimension, values and strategy. The caller applies distinct to its rows.
        List<String> selectors = new LinkedList<>();
        selectors.add("id");
        AnalyseSumOverdueBillQueryHelper querier = new AnalyseSumOverdueBillQueryHelper();
        return querier.queryOverdueDayBills(scheme, dimension, dimensionValues, billStrategy, selectors);
    }


    private BigDecimal getRate(long srcCurrency,long targetCurrency,long rateTable,Date date){
        // Identical currencies, any zero id or a null date give a rate of 1. Otherwise the rate
        // comes from the exchange rate table and may be null.
        if(srcCurrency == targetCurrency || srcCurrency == 0 || targetCurrency == 0 || rateTable == 0 || date == null){
            return BigDecimal.ONE;
        }
        return BaseDataServiceHelper.getExchangeRate(rateTable, srcCurrency,targetCurrency, date);
    }

    private DynamicObject[] queryArchives(String dimension, List<String> dimensionValues, String checkType){
        //查询维度、有效期及控制类型匹配的信用档案
        QFilter dimensionFilter = new QFilter("dimension.number","=",dimension);
        QFilter dimensionValueFilter = new QFilter("dimensionvalue","in",dimensionValues);
        Date today = new Date();
        QFilter beginDateFilter = new QFilter("begindate","<=",DateUtils.getEndOfDay(today));
        QFilter endDateFilter = new QFilter("enddate",">=",DateUtils.getStartOfDay(today));

        QFilter schemeFilter = new QFilter("scheme.checktype.number","=",checkType);

        return BusinessDataServiceHelper.load(
                "ccm_archive",
                "id,scheme,dimension,dimensionvalue,quota,reducesum,increasesum,archivetype,relatedid",
                new QFilter[]{dimensionFilter,dimensionValueFilter,beginDateFilter,endDateFilter,schemeFilter
                });
    }

    /**
     * Keeps only archives whose archivetype is "normal". A null array gives an empty list.
     */
    private List<DynamicObject> getNormalArchives(DynamicObject[] archives) {
        List<DynamicObject> normalArchives = new ArrayList<>();
        if (archives != null) {
            for (DynamicObject archive : archives) {
                String archiveType = archive.getString("archivetype");
                if ("normal".equals(archiveType)) {
                    normalArchives.add(archive);
                }
            }
        }
        return normalArchives;
    }

    /**
     * Adds up the quotas of "temp" archives per related normal-archive id. Example: two temp
     * archives of 200 and 50 on archive 7 give 7 → 250.
     */
    private Map<Long, BigDecimal> getTmpArchivesData(DynamicObject[] archives) {
        Map<Long, BigDecimal> tmpArchivesData = new HashMap<>(16);
        if (archives != null) {
            for (DynamicObject archive : archives) {
                String archiveType = archive.getString("archivetype");
                if ("temp".equals(archiveType)) {
                    Long relatedId = archive.getLong("relatedid");
                    BigDecimal quota = archive.getBigDecimal("quota");
                    if (tmpArchivesData.get(relatedId) != null) {
                        tmpArchivesData.put(relatedId, tmpArchivesData.get(relatedId).add(quota));
                    } else {
                        tmpArchivesData.put(relatedId, quota);
                    }
                }
            }
        }
        return tmpArchivesData;
    }


    private Set<String> getEntityConfigColumns(String entityKey){
        Set<String> selectors = new HashSet<>();
        // Reads the ccm_entityconfig record whose primary key is the bill entity key. With no
        // record the set is empty, so the intersection in check clears every column.
        DynamicObject entityConfig = BusinessDataServiceHelper.loadSingleFromCache(entityKey,"ccm_entityconfig");
        if(entityConfig == null){
            return  selectors;
        }
        DynamicObjectCollection selectorEntry = entityConfig.getDynamicObjectCollection("selectors");
        for (DynamicObject selectorRow : selectorEntry) {
            selectors.add(selectorRow.getString("field"));
        }
        // billno is always included. The set is mutable, because check narrows it in place with
        // retainAll.
        selectors.add("billno");
        return  selectors;
    }

    private Set<String> getImNeedInverseColumns(String billEntity){
        // Collects the field keys whose setting row has isinverse set to true. Rows with a missing
        // flag count as false.
        Map<String,Map<String, Object>> settingMap = getColumnsSetting(billEntity,"id,bill,entry.field,entry.isinverse");
        Set<String> needInverseColumnSet = new HashSet<>();
        for (Map.Entry<String,Map<String,Object>> fieldSetting : settingMap.entrySet()){
            Map<String,Object> setting = fieldSetting.getValue();
            Boolean isinverse = (Boolean)setting.get("isinverse");
            if(isinverse != null && isinverse){
                needInverseColumnSet.add(fieldSetting.getKey());
            }
        }
        return needInverseColumnSet;
    }

    private Map<String,Map<String,Object>> getColumnsSetting(String billEntity,String selectFields){

        Map<String,Map<String,Object>> result = new HashMap<>(256);
        // Only the enabled im_billfieldsetting record for this bill entity is read.
        QFilter f = new QFilter("bill", "=",billEntity);
        f=f.and("enable","=","1");
        DynamicObject setting = BusinessDataServiceHelper.loadSingleFromCache("im_billfieldsetting",
                                                                    "id,bill,entry.field,"+selectFields,f.toArray());
        if(setting!=null) {
            // Entry-level names are taken after the first dot of each requested field. Example:
            // "id,bill,entry.field,entry.isinverse" yields {field, isinverse}.
            String[] fields = selectFields.split(",");
            Set<String> entryFields=new HashSet<>();
            for (int i = 0; i < fields.length; i++) {
                String field = fields[i];
                if (field.indexOf('.') > 0) {
                    entryFields.add(field.substring(field.indexOf('.')+1));
                }

            }
            DynamicObjectCollection entrys = setting.getDynamicObjectCollection("entry");
            // Maps each setting row's field key to its requested entry values. When two rows name
            // the same field, the later row wins.
            for(DynamicObject entry : entrys){
                Map<String,Object> fieldProps = new HashMap<>(entryFields.size());
                String fieldKey = entry.getString("field");
                for(String entryField : entryFields){
                    fieldProps.put(entryField,entry.get(entryField));
                }
                result.put(fieldKey,fieldProps);
            }
        }
        return result;
    }
}
