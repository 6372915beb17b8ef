/*
 * Trims the ccm_log entity as a scheduled task. It loads the level and datetime of every row,
 * oldest first. Above 100000 rows it keeps the newest 50000 debug or blank-level rows and the
 * newest 50000 INFO/ERROR rows, deleting the oldest surplus. Otherwise it deletes debug rows older
 * than 15 days, but only when the oldest row predates that cutoff. The collected ids go to one
 * delete call, or to batches of 10000 when there are more.
 */
package kd.scmc.ccm.business.log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 清理ccm日志
 * 1.日志总数未超过MAX_COUNT时，删除超过15天的debug日志
 * 2.超过MAX_COUNT时，debug与其他级别各保留50000条，删除最早的多余部分
 */
public class CcmLogClearTask extends AbstractTask {
	
	private static final Log log = LogFactory.getLog(CcmLogClearTask.class);
	
	/**
	 * The total is compared with a strict greater-than, so at exactly 100000 rows the 15-day
	 * branch still runs.
	 */
	private static final int MAX_COUNT = 100000;//日志总数阈值，超过后按级别各保留一半
	private static final int BATCH_COUNT = 10000;//单次批量删除最大值
	/**
	 * This caps one run at 100 × 10000 = 1,000,000 deleted ids; any ids beyond that stay in place
	 * for a later run.
	 */
	private static final int MAX_BATCH = 100; //最多删除的批次数
	
	/**
	 * The value is negative so that Calendar.add moves the date backward; a run at noon on day D
	 * gives a cutoff of noon on D−15.
	 */
	private static final int DAY_COUNT = -15; //15天前
	
	private static final String ccmlog_entity = "ccm_log";
	private static final String INFO = "INFO";
	private static final String ERROR = "ERROR";
	private static final String DEBUG = "DEBUG";

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> param) throws KDException {
		clearCcmLog();
	}
	
	private void clearCcmLog() {

		log.info("ccm 清理ccm日志开始");
		long t1 = System.currentTimeMillis();
		Calendar filDate = Calendar.getInstance();
		filDate.setTimeInMillis(t1);
		filDate.add(Calendar.DATE, DAY_COUNT);
		Date filterDate = filDate.getTime();
		long longFilDate = filDate.getTimeInMillis();
		
		// The id != 0 filter acts as the row filter for the full scan, so this query reads the
		// whole table.
		QFilter idFilter = new QFilter("id", "!=", 0L);
		QFilter QFDebugLevel = new QFilter("level", "=", DEBUG);
		// or() widens the filter in place, so the debug filter matches DEBUG or a single-space
		// level.
		QFDebugLevel.or(new QFilter("level","="," "));
		QFilter QFInfoLevel = new QFilter("level", "=", INFO);
		QFInfoLevel.or(new QFilter("level","=",ERROR));
		QFilter QFDateTime = new QFilter("datetime", "<", filterDate);
		
		// Sorting ascending makes index 0 the earliest entry, which the 15-day branch checks
		// against the cutoff.
		DynamicObjectCollection logCollection = QueryServiceHelper.query(ccmlog_entity, "level, datetime",
				new QFilter[] { idFilter}, "datetime asc");
		
		if (logCollection == null || logCollection.size() == 0) {
			return;
		}

		int count = logCollection.size();
		List<Object> deleteLogIdList = new ArrayList<>(count);

		if (count > MAX_COUNT) {// 日志总数超过阈值

			int debugCount = 0, otherCount = 0;
			String level;
			// A blank or DEBUG level counts as debug; every other level, including INFO and ERROR,
			// counts as other.
			for (DynamicObject log : logCollection) {// 分别统计debug（含空级别）与其他级别的数量
				level = log.getString("level");
				if (StringUtils.isBlank(level) || DEBUG.equals(level)) {
					debugCount++;
				} else {
					otherCount++;
				}

			}
			int avgCount = 50000; // 各级别保留数量
			if (debugCount > avgCount) {// 日志级别为debug的数量超过保留数
				// For example, 70000 debug rows give a deleteCount of 20000, and the 20000 oldest
				// matching ids are fetched.
				int deleteCount = debugCount - avgCount;
				List<Object> debugLogIdList = QueryServiceHelper.queryPrimaryKeys(ccmlog_entity,
						new QFilter[] { QFDebugLevel }, "datetime asc", deleteCount);
				deleteLogIdList.addAll(debugLogIdList);
			}
			if (otherCount > avgCount) {// 其他级别的数量超过保留数，删除最早的info和error日志
				int deleteCount = otherCount - avgCount;
				List<Object> otherLogIdList = QueryServiceHelper.queryPrimaryKeys(ccmlog_entity,
						new QFilter[] { QFInfoLevel }, "datetime asc", deleteCount);
				deleteLogIdList.addAll(otherLogIdList);
			}

		} else {//未超过阈值，删除超过15天的debug日志
			long minDateTime = 0;
			// If the first row or its date is null, minDateTime stays 0, which is below any
			// cutoff, so the query below still runs.
			if (logCollection.get(0) != null && logCollection.get(0).getDate("datetime") != null) {
				minDateTime = logCollection.get(0).getDate("datetime").getTime();
			}
			if (minDateTime < longFilDate) {
				List<Object> idList = QueryServiceHelper.queryPrimaryKeys(ccmlog_entity,
						new QFilter[] { QFDebugLevel,QFDateTime }, "datetime asc", count);
				deleteLogIdList.addAll(idList);
			}
		}

		if (deleteLogIdList != null && deleteLogIdList.size() > 0) {
			int deleteLen = deleteLogIdList.size();
			// Fewer than 10000 ids go to a single delete call.
			if (deleteLen < BATCH_COUNT) {
				DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(ccmlog_entity),
						deleteLogIdList.toArray());
			} else {
				// 批量删除
				int num = 0;
				List<Object> batchData = new ArrayList<>(deleteLogIdList);
				while (!batchData.isEmpty() && num < MAX_BATCH) {
					num++;
					List<Object> deleteList = new ArrayList<>(BATCH_COUNT);
					// Each batch takes ids from the head of the copy; 25000 ids become calls of
					// 10000, 10000 and 5000.
					while (!batchData.isEmpty() && deleteList.size() < BATCH_COUNT) {
						Object data = batchData.get(0);
						deleteList.add(data);
						batchData.remove(data);
					}
					DeleteServiceHelper.delete(
							EntityMetadataCache.getDataEntityType(ccmlog_entity),
							deleteList.toArray());
				}

			}
		}
		long t2 = System.currentTimeMillis();
		log.info("ccm 清理ccm日志结束，耗时（毫秒）：" + (t2 - t1));
	}
	
}
