/*
 * Declares the per-strategy hooks of credit control: two predicates that decide which bills and
 * entry rows count, and four steps (build journals, load archives, check, update balance) whose
 * defaults forward to CreditServiceFacade. An implementation overrides only what it needs; DEFAULT
 * overrides nothing, so it matches everything and delegates every step.
 */
package kd.scmc.ccm.business.plugin;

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
 * 单据策略插件：单据策略用插件类名（plugin）指定，可只覆盖需要的步骤。
 * 默认实现匹配所有单据和分录行，各步骤交给信用管理门面完成；单据策略没有指定插件时使用 {@link #DEFAULT}。
 */
public interface ICreditPlugin {

	/** 默认插件 */
	ICreditPlugin DEFAULT = new ICreditPlugin() {
	};

	/**
	 * @return 单据是否参与信用管控
	 */
	default boolean isBillMatch(DynamicObject bill) {
		// OverdueDayJournalBuilder asks this before reading any rows. A false answer leaves that
		// bill with an empty journal group rather than no group.
		return true;
	}

	/**
	 * @return 分录行是否参与信用管控
	 */
	default boolean isRowMatch(DynamicObject row) {
		return true;
	}

	/**
	 * 生成信用流水
	 */
	default List<JournalGroup> buildJournals(CreditScheme scheme, CreditContext context, List<DynamicObject> bills,
			CreditServiceFacade facade) {
		return facade.buildJournals(scheme, context, bills);
	}

	/**
	 * 加载维度值对应的信用档案
	 */
	default ArchiveCollection loadArchives(CreditScheme scheme, List<DimensionValue> dimensionValues,
			CreditServiceFacade facade) {
		return facade.loadArchives(scheme, dimensionValues);
	}

	/**
	 * 信用检查
	 */
	default List<CheckResult> check(CreditScheme scheme, List<JournalGroup> journalGroups, ArchiveCollection archives,
			CreditServiceFacade facade) {
		return facade.check(scheme, journalGroups, archives);
	}

	/**
	 * 按一个流水组更新档案余额，isReverse 为 true 时撤销已生效的流水
	 */
	default CheckResult updateBalance(JournalGroup journalGroup, ArchiveCollection archives, boolean isReverse,
			CreditServiceFacade facade) {
		return facade.updateBalance(journalGroup, archives, isReverse);
	}
}
