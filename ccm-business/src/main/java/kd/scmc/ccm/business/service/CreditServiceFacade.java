/*
 * Entry point for credit control: each public method opens an audit scope named "ccm.*" with
 * try-with-resources, hands the work to a freshly created reader, builder, checker, loader or
 * service, and returns that helper's result. Calls typically chain by type: schemes feed
 * loadArchives and buildJournals or loadJournals, whose archive collections and journal groups
 * feed check and updateBalance. Methods that return scheme data also record it on the scheme's
 * Monitor debug detail. Every method that writes journals or archives returns early without
 * writing when Monitor reports debug mode. The class keeps no instance state, only a static
 * logger.
 */
package kd.scmc.ccm.business.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.audit.Auditable;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.ccm.business.archives.ArchiveCollection;
import kd.scmc.ccm.business.archives.ArchiveLoader;
import kd.scmc.ccm.business.archives.ArchiveService;
import kd.scmc.ccm.business.archives.CreditArchive;
import kd.scmc.ccm.business.check.CheckResult;
import kd.scmc.ccm.business.check.CreditChecker;
import kd.scmc.ccm.business.core.CreditContext;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.factory.ArchiveLoaderFactory;
import kd.scmc.ccm.business.factory.CreditCheckerFactory;
import kd.scmc.ccm.business.journal.Journal;
import kd.scmc.ccm.business.journal.JournalBuilder;
import kd.scmc.ccm.business.journal.JournalGroup;
import kd.scmc.ccm.business.journal.JournalReader;
import kd.scmc.ccm.business.journal.OverdueDayJournalBuilder;
import kd.scmc.ccm.business.journal.RuleBasedJournalBuilder;
import kd.scmc.ccm.business.monitor.Monitor;
import kd.scmc.ccm.business.recalculate.RecalculateService;
import kd.scmc.ccm.business.recalculatenew.RecalculateNewService;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.business.scheme.SchemeReader;
import kd.scmc.ccm.business.setting.EntityConfig;
import kd.scmc.ccm.business.setting.EntityConfigReader;
import kd.scmc.ccm.common.apm.Audit;

/**
 * 信用管理门面类
 */
public class CreditServiceFacade {
    /**
     * Shared static logger for the timing and per-row trace lines in the journal, load and
     * archive-saving methods.
     */
    private static final Log logger = LogFactory.getLog(CreditServiceFacade.class);

    /**
     * 根据申请组织获取信用管控方案
     *
     * @param orgId 申请组织
     * @return 信用管控方案列表
     */
    public List<CreditScheme> getSchemes(long orgId) {
        // The organisation id is put into the monitor's debug info before the read, so debug
        // output shows which organisation the schemes were requested for.
        try (Auditable audit = Audit.audit("ccm.getSchemes")) {
            Monitor.getDebugInfo().addOrgId(orgId);
            return new SchemeReader().getSchemes(orgId);
        }
    }

    /**
     * 根据信用管控方案ID获取信用管控方案
     *
     * @param schemeId 信用管控方案ID
     * @return 信用管控方案
     */
    public CreditScheme getScheme(long schemeId) {
        // A new SchemeReader is created per call, so the facade holds no cached schemes between
        // calls.
        try (Auditable audit = Audit.audit("ccm.getSchemebyId")) {
            return new SchemeReader().getScheme(schemeId);
        }
    }

    /**
     * 根据信用管控方案ID集合获取信用管控方案
     *
     * @param schemeIds 信用管控方案ID集合
     * @return 信用管控方案列表
     */
    public List<CreditScheme> getSchemes(Set<Long> schemeIds) {
        // Same reader as the single-id lookup, but the batch variant is audited under its own
        // name.
        try (Auditable audit = Audit.audit("ccm.getSchemesbyIds")) {
            return new SchemeReader().getSchemes(schemeIds);
        }
    }

    /**
     * 读取管控单据配置信息
     *
     * @param entityKey 管控单据标识
     * @return 管控单据配置信息
     */
    public EntityConfig getConfig(String entityKey) {
        // Reads the control-bill configuration for the given entity key through a new
        // EntityConfigReader on each call.
        try (Auditable audit = Audit.audit("ccm.getConfig")) {
            return new EntityConfigReader().readConfig(entityKey);
        }
    }

    /**
     * 从管控单据、信用方案和信用上下文生成信用流水
     *
     * @param scheme 信用管控方案
     * @param context 信用上下文
     * @param bills 管控单据
     * @return 管控流水分录流水组
     */
    public List<JournalGroup> buildJournals(CreditScheme scheme, CreditContext context,
                                            List<DynamicObject> bills) {
        try (Auditable audit = Audit.audit("ccm.buildJournals")) {
        	
        	// Only the start time of journal building is logged, as a readable Date.
        	long beginbuildjournaltime=System.currentTimeMillis();
        	logger.info("信用 buildJournals begin： "+new Date(beginbuildjournaltime));
            // The quota type string picks the builder: "days" or "overdueamt" gives the overdue
            // builder, and any other value gives the rule-based builder. The string's equals is
            // called directly, so a null quota type throws a NullPointerException here.
            boolean isOverdueType = scheme.getQuotaType().getQuotaType().equals("days")
                    || scheme.getQuotaType().getQuotaType().equals("overdueamt");
            JournalBuilder journalBuilder = isOverdueType ? new OverdueDayJournalBuilder(scheme, context)
                    : new RuleBasedJournalBuilder(scheme, context);
            List<JournalGroup> journals = journalBuilder.buildJournals(bills);
            // The built groups are recorded on the scheme's debug detail before being returned.
            Monitor.getDebugDetail(scheme).setJournalGroups(journals);
            return journals;
        }
    }

    /**
     * 执行信用检查
     *
     * @param scheme 信用管控方案
     * @param journalGroups 待检查的管控流水分录流水组集合
     * @param archives 信用档案集合
     * @return 检查结果
     */
    public List<CheckResult> check(CreditScheme scheme, Collection<JournalGroup> journalGroups,
                                   ArchiveCollection archives) {
        try (Auditable audit = Audit.audit("ccm.check")) {
            // Sized to the number of groups because each group yields exactly one result, added in
            // the groups' iteration order.
            List<CheckResult> results = new ArrayList<>(journalGroups.size());
            String quotaType = scheme.getQuotaType().getQuotaType();
            // A single checker, chosen once from the scheme's quota type, is used for every group
            // in the collection.
            CreditChecker creditChecker = CreditCheckerFactory.getCreditChecker(quotaType);
            for (JournalGroup journalGroup : journalGroups) {
                CheckResult checkResult = creditChecker.check(journalGroup, archives);
                // The debug record is keyed by each group's own scheme, not by the scheme
                // parameter.
                Monitor.getDebugDetail(journalGroup.getScheme()).addCheckResult(checkResult);
                results.add(checkResult);
            }
            return results;
        }
    }

    /**
     * 更新额度余量
     *
     * @param journalGroup 管控流水分录流水组
     * @param archives 信用档案集合
     * @param isReverse 更新余量是否撤销已生效的余量，true代表为撤销，false代表为正常更新
     * @return 更新结果
     */
    public CheckResult updateBalance(JournalGroup journalGroup, ArchiveCollection archives, boolean isReverse) {
        try (Auditable audit = Audit.audit("ccm.update")) {
            // A new ArchiveService does the work. isReverse is passed through unchanged, so the
            // same call both applies and undoes a group's effect on the balances.
            return new ArchiveService().updateBalance(journalGroup, archives, isReverse);
        }
    }

    /**
     * 删除信用管控方案关联的信用流水
     *
     * @param scheme 信用管控方案
     */
    public void deleteJournal(CreditScheme scheme) {
        try (Auditable audit = Audit.audit("ccm.deleteJournal")) {
            // In debug mode nothing is deleted. The audit scope still closes normally.
            if (Monitor.isDebugMode()) {
                return;
            }

            // Deletes by filter in one call, and all filters in the array must hold. Every journal
            // of this scheme goes except rows whose action is "ADJUST", which survive the clear.
            QFilter schemeFilter = new QFilter("scheme", "=", scheme.getId());
            QFilter actionFilter = new QFilter("action", "<>", "ADJUST");
            DeleteServiceHelper.delete("ccm_journal", new QFilter[] {schemeFilter, actionFilter});
        }
    }

    /**
     * 删除信用管控方案关联的指定维度或维度组合对应的信用流水
     *
     * @param scheme 信用管控方案
     * @param dimensionValues 维度或维度组合集合
     */
    public void deleteJournal(CreditScheme scheme, List<DimensionValue> dimensionValues) {
        try (Auditable audit = Audit.audit("ccm.deleteJournal")) {
            if (Monitor.isDebugMode()) {
                return;
            }

            QFilter schemeFilter = new QFilter("scheme", "=", scheme.getId());

            // Collecting into a set means repeated dimension values produce one entry in the "in"
            // list.
            Set<Object> plainValues = new HashSet<>(dimensionValues.size());
            for (DimensionValue value : dimensionValues) {
                plainValues.add(value.getValue());
            }

            // Limits the deletion to journals whose dimensionvalue equals one of the plain values
            // taken from the given DimensionValue objects.
            QFilter dimensionValueFilter = new QFilter("dimensionvalue", "in", plainValues);

            // As in the scheme-wide variant, "ADJUST" journals are kept even for the selected
            // dimensions.
            QFilter actionFilter = new QFilter("action", "<>", "ADJUST");
            DeleteServiceHelper.delete("ccm_journal", new QFilter[] {schemeFilter, dimensionValueFilter, actionFilter});
        }
    }

    /**
     * 删除信用流水
     *
     * @param journalGroups 管控流水分录流水组集合
     */
    public void deleteJournals(List<JournalGroup> journalGroups) {
    	// The start time is logged before the audit scope and before the debug-mode check, so it
    	// appears even when nothing is deleted.
    	long deleteJourBeginTime=System.currentTimeMillis();
    	logger.info("信用删除流水 begin ： "+new Date(deleteJourBeginTime));
        try (Auditable audit = Audit.audit("ccm.deleteJournals")) {
            if (Monitor.isDebugMode()) {
                return;
            }
            // Journal ids go into a set, so an id found in more than one group is deleted only
            // once.
            Set<Long> journalPks = new HashSet<>(journalGroups.size());
            logger.info("信用删除流水 本次要删除的流水组数量  ： {}", journalGroups.size());
            logger.info("信用删除流水 循环 journalGroups begin ！");
            for (JournalGroup journalGroup : journalGroups) {
            	// Null groups and null journals are logged and skipped instead of stopping the
            	// deletion.
            	if(null==journalGroup){
            		logger.info("信用删除流水 循环 journalGroups---journalGroup.BillNo ：{}", "journalGroup is null");
            		continue;
            	}
            	logger.info("信用删除流水 循环 journalGroups---journalGroup.BillNo ：{}", journalGroup.getBillNo());
                for (Journal journal : journalGroup.getJournals()) {
                	if(null==journal){
                		logger.info("信用删除流水 循环 journalGroup.getJournals()---journal is null!");
                		continue;
                	}
                	logger.info("信用删除流水 循环 journalGroup.getJournals()---journalid ：{}", journal.getJournalId());
                    // Only the journal id is needed for deletion. The bill number and amount are
                    // read just for the trace log.
                    journalPks.add(journal.getJournalId());
                    logger.info("信用删除流水 循环 journalGroup.getJournals()---journalBillno ：{}", journal.getBillNo() );
                    logger.info("信用删除流水 循环 journalGroup.getJournals()---journalAmount ：{}", journal.getAmount());
                }
            }
            logger.info("信用 CreditServiceFacade.deleteJournals 循环 journalGroups end ！");
            // With no collected ids, no delete operation is run and no exception can be thrown.
            if (!journalPks.isEmpty()) {
            	logger.info("信用删除流水 delResult 待删除流水数量："+journalPks.size());
                // Deleting by primary key through the "delete" operation rather than by filter,
                // unlike deleteJournal, so the operation result reports per-row success and
                // errors. A failed delete throws, so the caller never goes on with the old journals.
                OperationResult delResult = OperationServiceHelper.executeOperate("delete", "ccm_journal",
                        journalPks.toArray(new Long[0]), OperateOption.create());
                logger.info("信用删除流水 delResult success："+delResult.isSuccess());
                logger.info("信用删除流水 delResult billCount："+delResult.getBillCount());
                logger.info("信用删除流水delResult errorinfo："+delResult.getAllErrorInfo());
                logger.info("信用删除流水 delResult SuccessPkIds："+delResult.getSuccessPkIds());
                logger.info("信用删除流水  endtime："+delResult.getFinishedTime());
                // On failure the localized message is filled with all error info from the
                // operation result and thrown as a business exception.
                if (!delResult.isSuccess()) {
                    throw new KDBizException(String.format(ResManager.loadKDString("信用流水删除失败：%s",
                            "CreditServiceFacade_0", "scmc-ccm-business", new Object[0]), delResult.getAllErrorInfo()));
                }
            }
        }
    }

    /**
     * 保存信用流水
     *
     * @param journalGroups 管控流水分录流水组集合
     */
    public void saveJournals(List<JournalGroup> journalGroups) {
    	
    	// Logged before the debug-mode check, so it appears even when nothing is saved.
    	long saveJourBeginTime=System.currentTimeMillis();
    	logger.info("信用保存流水 begin ： "+new Date(saveJourBeginTime));
    	
        try (Auditable audit = Audit.audit("ccm.saveJournals")) {
            if (Monitor.isDebugMode()) {
                return;
            }
            // Rows are only appended and then copied to an array, so a linked list suffices.
            List<DynamicObject> dynJournals = new LinkedList<>();
            logger.info("信用保存流水 入参待保存的流水组数量  ： {}", journalGroups.size());
            logger.info("信用保存流水 循环 journalGroups begin ：");
            for (JournalGroup journalGroup : journalGroups) {
            	// Null groups are logged and skipped, as in deleteJournals.
            	if(null==journalGroup){
            		logger.info("信用保存流水 循环 journalGroups---journalGroup.BillNo ：{}", "journalGroup is null" );
            		continue;
            	}
            	logger.info("信用保存流水 循环 journalGroups---journalGroup.getBillNo ：{} ",(null==journalGroup?"journalGroup is null":journalGroup.getBillNo()));
            	logger.info("信用保存流水 循环 journalGroups---journalGroup.schemeid ：{}", (null!=journalGroup&&journalGroup.getScheme()!=null)?journalGroup.getScheme().getId():"");
            	logger.info("信用保存流水 循环 journalGroups---journalGroup.getJournals size ：{}",(null!=journalGroup&&journalGroup.getJournals()!=null)?journalGroup.getJournals().size():"当前journalGroup中journal为空");
            	
                for (Journal journal : journalGroup.getJournals()) {
                	// Null journals inside a group are logged and skipped as well.
                	if(null==journal){
                		logger.info("信用保存流水 循环 journals---journal is null!");
                		continue;
                	}
                	logger.info("信用保存流水 循环 journals---journal.getArchiveId() ：{}", journal.getArchiveId());
                    // Only journals with a non-zero archive id are turned into DynamicObjects and
                    // saved. Journals with archive id 0 are left out without any log beyond their
                    // archive id.
                    if (journal.getArchiveId() != 0) {
                        dynJournals.add(journal.toDynamicObject());
                        logger.info("信用保存流水 循环 journals---journal.getMainEntityKey() ："+ journal.getMainEntityKey());
                        logger.info("信用保存流水 循环 journals---journal.getBillNo() ："+ journal.getBillNo());
                        logger.info("信用保存流水 循环 journals---journal.getAction() ："+ journal.getAction());
                        logger.info("信用保存流水 循环 journals---journal.getOp() ："+ journal.getOp());
                        logger.info("信用保存流水 循环 journals---journal.getAmount() ："+ journal.getAmount());
                    }
                }
            }
            logger.info("信用 CreditServiceFacade.saveJournals 循环 journalGroups end ！");
            if (!dynJournals.isEmpty()) {
            	logger.info("信用保存流水 循环 journals---journal.size : "+dynJournals.size());
                // All collected rows are saved in one batch call, and the returned array is
                // serialized to JSON only for the log.
                Object[] saveJournalResult = SaveServiceHelper.save(dynJournals.toArray(new DynamicObject[0]));
            	logger.info("信用保存流水 结果 ： "+ SerializationUtils.toJsonString(saveJournalResult));
            }
        }
    }

    /**
     * 加载信用流水
     *
     * @param scheme 信用管控方案
     * @param entityKey 管控单据标识
     * @param billIds 管控单据ID集合
     * @return 管控流水分录流水组集合
     */
    public List<JournalGroup> loadJournals(CreditScheme scheme, String entityKey, Set<Long> billIds) {
        try (Auditable audit = Audit.audit("ccm.loadJournals")) {
            // Loads the groups for the given bills of the entity, records them on the scheme's
            // debug detail, and returns them.
            List<JournalGroup> journals = new JournalReader().loadJournals(scheme, entityKey, billIds);
            Monitor.getDebugDetail(scheme).setJournalGroups(journals);
            return journals;
        }
    }

    /**
     * 加载信用流水
     *
     * @param scheme 信用管控方案
     * @param entityKey 管控单据标识
     * @param op 管控单据操作行为
     * @param billIds 管控单据ID集合
     * @return 管控流水分录流水组集合
     */
    public List<JournalGroup> loadJournals(CreditScheme scheme, String entityKey, String op, Set<Long> billIds) {
        try (Auditable audit = Audit.audit("ccm.loadJournals")) {
        	long loadjourbegintime=System.currentTimeMillis();
        	logger.info("信用facade.loadJournals(scheme,entityKey,op,billIds) begin : "+new Date(loadjourbegintime));
            // Unlike the three-argument variant, the reader also receives the bill operation, so
            // the loaded groups are narrowed by it.
            List<JournalGroup> journals = new JournalReader().loadJournals(scheme, entityKey, op, billIds);
            Monitor.getDebugDetail(scheme).setJournalGroups(journals);
            return journals;
        }
    }

    /**
     * 加载信用流水
     *
     * @param scheme 信用管控方案
     * @param entityKey 管控单据标识
     * @param upOpSet 管控单据操作行为集合
     * @param billIds 管控单据ID集合
     * @return 管控流水分录流水组集合
     */
    public List<JournalGroup> loadJournals(CreditScheme scheme, String entityKey, Set<String> upOpSet,
                                           Set<Long> billIds) {
        try (Auditable audit = Audit.audit("ccm.loadJournals")) {
        	long loadjourbegintime=System.currentTimeMillis();
        	logger.info("信用facade.loadJournals(scheme,entityKey,upOpSet,billIds) begin : "+new Date(loadjourbegintime));
            // Same as the single-operation variant, but the reader receives a set of operations.
            List<JournalGroup> journals = new JournalReader().loadJournals(scheme, entityKey, upOpSet, billIds);
            Monitor.getDebugDetail(scheme).setJournalGroups(journals);
            return journals;
        }
    }

    /**
     * 加载信用流水
     *
     * @param scheme 信用管控方案
     * @param archiveIds 信用档案ID集合
     * @param action 信用流水操作
     * @return 管控流水分录流水组集合
     */
    public List<JournalGroup> loadJournals(CreditScheme scheme, Set<Long> archiveIds, String action) {
        try (Auditable audit = Audit.audit("ccm.loadJournals")) {
            // This variant selects journals by credit archive ids and journal action rather than
            // by bills.
            List<JournalGroup> journals = new JournalReader().loadJournals(scheme, archiveIds, action);
            Monitor.getDebugDetail(scheme).setJournalGroups(journals);
            return journals;
        }
    }

    /**
     * 加载信用档案集合
     *
     * @param scheme 信用管控方案
     * @return 信用档案集合
     */
    public ArchiveCollection loadArchives(CreditScheme scheme) {
        try (Auditable audit = Audit.audit("ccm.loadArchives")) {
            // The archive loader is chosen from the scheme's quota type, the same key used to pick
            // the credit checker in check.
            String quotaType = scheme.getQuotaType().getQuotaType();
            // This variant loads every archive of the scheme.
            ArchiveLoader archiveLoader = ArchiveLoaderFactory.getArchiveLoader(quotaType);
            ArchiveCollection archives = archiveLoader.loadArchives(scheme);
            Monitor.getDebugDetail(scheme).setArchiveCollection(archives);
            return archives;
        }
    }

    /**
     * 加载信用档案集合
     *
     * @param scheme 信用管控方案
     * @param dimensionValues 信用管控方案维度或维度组合集合
     * @return 信用档案集合
     */
    public ArchiveCollection loadArchives(CreditScheme scheme, List<DimensionValue> dimensionValues) {
        try (Auditable audit = Audit.audit("ccm.loadArchives")) {
            String quotaType = scheme.getQuotaType().getQuotaType();
            ArchiveLoader archiveLoader = ArchiveLoaderFactory.getArchiveLoader(quotaType);
            // Only archives for the given dimension values are loaded.
            ArchiveCollection archives = archiveLoader.loadArchives(scheme, dimensionValues);
            Monitor.getDebugDetail(scheme).setArchiveCollection(archives);
            return archives;
        }
    }

    /**
     * 加载信用档案集合
     *
     * @param scheme 信用管控方案
     * @param isRecalFlag 是否重算标识
     * @return 信用档案集合
     */
    public ArchiveCollection loadArchives(CreditScheme scheme,boolean isRecalFlag) {
        try (Auditable audit = Audit.audit("ccm.loadArchives")) {
            String quotaType = scheme.getQuotaType().getQuotaType();
            // The recalculation flag goes to the factory, so it can choose a different loader for
            // the same quota type.
            ArchiveLoader archiveLoader = ArchiveLoaderFactory.getArchiveLoader(quotaType,isRecalFlag);
            ArchiveCollection archives = archiveLoader.loadArchives(scheme);
            Monitor.getDebugDetail(scheme).setArchiveCollection(archives);
            return archives;
        }
    }

    /**
     * 加载信用档案集合
     *
     * @param scheme 信用管控方案
     * @param dimensionValues 信用管控方案维度或维度组合集合
     * @param isRecalFlag 是否重算标识
     * @return 信用档案集合
     */
    public ArchiveCollection loadArchives(CreditScheme scheme,List<DimensionValue> dimensionValues,boolean isRecalFlag) {
        try (Auditable audit = Audit.audit("ccm.loadArchives")) {
            String quotaType = scheme.getQuotaType().getQuotaType();
            // Combines the dimension filter with the recalculation-aware loader choice.
            ArchiveLoader archiveLoader = ArchiveLoaderFactory.getArchiveLoader(quotaType,isRecalFlag);
            ArchiveCollection archives = archiveLoader.loadArchives(scheme, dimensionValues);
            Monitor.getDebugDetail(scheme).setArchiveCollection(archives);
            return archives;
        }
    }

    /**
     * 保存信用档案集合
     *
     * @param archives 信用档案集合
     */
    public void saveArchives(Collection<CreditArchive> archives) {
        try (Auditable audit = Audit.audit("ccm.saveArchives")) {
            // In debug mode the archives are not written back, so balances changed during the run
            // stay in memory only.
            if (Monitor.isDebugMode()) {
                return;
            }
            // Each CreditArchive can hold several raw rows. They are flattened into one list so
            // one batch save covers every archive.
            List<DynamicObject> rawArchives = new ArrayList<>(archives.size());
            for (CreditArchive archive : archives) {
                rawArchives.addAll(archive.getRawArchives());
            }
            // An empty collection, or archives with no raw rows, skips the save entirely.
            if (!rawArchives.isEmpty()) {
            	logger.info("保存信用档案-持久化前记录rawArchives size： " + rawArchives.size());
            	// Before saving, each row's key, dimension value, reduce and increase sums, and
            	// balance are logged, giving a trace of the values being written.
            	for(DynamicObject rawArchive:rawArchives){
            		logger.info("保存信用档案-本次待持久化档案 rawArchive.getPkValue()： "+rawArchive.getPkValue());
            		logger.info("保存信用档案-本次待持久化档案 rawArchive.dimensionvalue： "+rawArchive.getString("dimensionvalue"));
            		logger.info("保存信用档案-本次待持久化档案 rawArchive.reducesum： "+rawArchive.getBigDecimal("reducesum"));
            		logger.info("保存信用档案-本次待持久化档案 rawArchive.increasesum： "+rawArchive.getBigDecimal("increasesum"));
            		logger.info("保存信用档案-本次待持久化档案 rawArchive.balance： "+rawArchive.getBigDecimal("balance"));
            	}
            	SaveServiceHelper.save(rawArchives.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * 重算预览信用档案
     *
     * @param scheme 信用管控方案
     * @param dimensionRangeMode 重算维度或维度组合范围
     * @param srcDimValueRange 源维度或维度组合范围
     * @return 预览用信用档案集合
     */
    public List<CreditArchive> recalculatePreview(CreditScheme scheme, String dimensionRangeMode,
                                                  List<DimensionValue> srcDimValueRange) {
        try (Auditable audit = Audit.audit("ccm.recalculatePreview")) {
            // Preview only: the result comes from RecalculateService's preview path.
            return new RecalculateService().recalculatePreview(scheme, dimensionRangeMode, srcDimValueRange);
        }
    }

    /**
     * 查询重算预览/正式重算详细信息
     *
     * @param scheme 信用管控方案
     * @param dimensionValue 维度或维度组合
     * @return 信用流水集合
     */
    public List<Journal> recalculateDetailPreview(CreditScheme scheme, DimensionValue dimensionValue) {
        try (Auditable audit = Audit.audit("ccm.recalculateDetailPreview")) {
            // Returns the journals behind a single dimension value so recalculation results can be
            // inspected in detail.
            return new RecalculateService().recalculateDetailPreview(scheme, dimensionValue);
        }
    }

    /**
     * 执行信用档案重算
     *
     * @param scheme 信用管控方案
     * @param dimensionRangeMode 重算维度或维度组合范围
     * @param srcDimValueRange 源维度或维度组合范围
     * @return 信用档案集合
     */
    public List<CreditArchive> recalculate(CreditScheme scheme, String dimensionRangeMode,
                                           List<DimensionValue> srcDimValueRange) {
        try (Auditable audit = Audit.audit("ccm.recalculate")) {
            // Runs the full recalculation through the same service as the preview, with the same
            // three inputs.
            return new RecalculateService().recalculate(scheme, dimensionRangeMode, srcDimValueRange);
        }
    }

    /**
     * 无痕重算-预览重算
     *
     * @param schemeInfo 信用管控方案信息
     * @param dimensionRangeMode 重算维度范围模式
     * @param srcDimValueRange 源维度或维度组合范围
     * @param beginDate 重算起始日期
     * @return 预览用信用档案集合
     */
    public Map<Long, List<CreditArchive>> recalculateNew(CreditScheme schemeInfo, String dimensionRangeMode,
            List<DimensionValue> srcDimValueRange, Date beginDate) {
        try (Auditable audit = Audit.audit("ccm.recalculateNew")) {
            // Despite the method name, this calls the new service's preview path, which also takes
            // a begin date. The map keys are defined by that service.
            return new RecalculateNewService().recalculatePreview(schemeInfo, dimensionRangeMode, srcDimValueRange,
                    beginDate);
        }
    }

    /**
     * 无痕重算-确认重算
     *
     * @param currentRecalRecordID 当前重算记录ID
     * @param scheme 信用管控方案
     * @param dimensionRangeMode 重算维度范围模式
     * @param srcDimValueRange 源维度或维度组合范围
     * @return 档案是否持久化成功
     */
    public boolean recalculateConfirm(Long currentRecalRecordID, CreditScheme scheme, String dimensionRangeMode,
            List<DimensionValue> srcDimValueRange) {
        try (Auditable audit = Audit.audit("ccm.recalculateConfirm")) {
            // Confirms through RecalculateNewService using the given recalculation record id and
            // returns the service's boolean unchanged.
            return new RecalculateNewService().recalculateConfirm(currentRecalRecordID, scheme, dimensionRangeMode,
                    srcDimValueRange);
        }
    }

}
