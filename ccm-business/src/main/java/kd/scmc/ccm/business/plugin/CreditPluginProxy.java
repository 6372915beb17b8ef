/*
 * Binds one scheme and context and passes each credit step to the plugin that
 * scheme.getPlugin(context) returns. The facade goes along so the plugin's default methods can
 * delegate to it. The plugin is looked up again on every call rather than kept.
 */
package kd.scmc.ccm.business.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ccm.business.archives.ArchiveCollection;
import kd.scmc.ccm.business.check.CheckResult;
import kd.scmc.ccm.business.core.CreditContext;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.journal.JournalGroup;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.business.service.CreditServiceFacade;

/**
 * 单据策略插件代理：一个方案在一次信用操作中的各步骤（生成流水、加载档案、检查、更新余额）经单据策略的插件执行，
 * 插件没有覆盖的步骤由信用管理门面完成。
 */
public class CreditPluginProxy {

	private final CreditScheme scheme;
	private final CreditContext context;
	private final CreditServiceFacade facade;

	public CreditPluginProxy(CreditScheme scheme, CreditContext context, CreditServiceFacade facade) {
		this.scheme = scheme;
		this.context = context;
		this.facade = facade;
	}

	/**
	 * @return 单据生成的流水组，每张单据一个
	 */
	public List<JournalGroup> buildJournals(List<DynamicObject> bills) {
		return getPlugin().buildJournals(scheme, context, bills, facade);
	}

	/**
	 * @return 维度值对应的信用档案
	 */
	public ArchiveCollection loadArchives(List<DimensionValue> dimensionValues) {
		return getPlugin().loadArchives(scheme, dimensionValues, facade);
	}

	/**
	 * @return 每个流水组一个检查结果
	 */
	public List<CheckResult> check(List<JournalGroup> journalGroups, ArchiveCollection archives) {
		return getPlugin().check(scheme, journalGroups, archives, facade);
	}

	/**
	 * 按流水组逐个更新档案余额
	 *
	 * @param isReverse true——撤销已生效的流水，false——正常更新
	 * @return 每个流水组一个更新结果；没有流水组时为空
	 */
	public List<CheckResult> update(List<JournalGroup> journalGroups, ArchiveCollection archives, boolean isReverse) {
		List<CheckResult> results = new ArrayList<>();
		// A null list gives an empty, mutable list instead of failing.
		if (journalGroups == null) {
			return results;
		}
		// One plugin lookup serves the whole loop. Results keep the order of journalGroups, one
		// entry per group.
		ICreditPlugin plugin = getPlugin();
		for (JournalGroup journalGroup : journalGroups) {
			results.add(plugin.updateBalance(journalGroup, archives, isReverse, facade));
		}
		return results;
	}

	private ICreditPlugin getPlugin() {
		return scheme.getPlugin(context);
	}
}
