/*
 * Defines how controlled bills are turned into journal groups, one group per bill.
 */
package kd.scmc.ccm.business.journal;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 流水生成器：从管控单据生成信用流水，每张单据一个流水组
 */
public interface JournalBuilder {

	List<JournalGroup> buildJournals(List<DynamicObject> bills);
}
