package kd.scmc.ccm.business.monitor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.scmc.ccm.business.archives.ArchiveCollection;
import kd.scmc.ccm.business.check.CheckResult;
import kd.scmc.ccm.business.journal.JournalGroup;
import kd.scmc.ccm.business.scheme.CreditScheme;

/**
 * 信用管控调试监视器，绑定在当前线程上。
 * <p>
 * In debug mode the services record what they read and build (orgs, journals, archives, check
 * results, notes) in the thread's DebugInfo and store nothing. Outside debug mode the same calls
 * go to a throwaway record, so nothing piles up on the thread.
 */
public class Monitor {
	/**
	 * setDebugMode(false) removes the entry, so a pooled thread does not carry a debug record into
	 * its next task.
	 */
	private static final ThreadLocal<DebugInfo> DEBUG_INFO = new ThreadLocal<>();

	/** 当前线程是否处于调试模式 */
	public static boolean isDebugMode() {
		return DEBUG_INFO.get() != null;
	}

	/** 开启（true）或结束（false）当前线程的调试模式；开启时记录从空开始 */
	public static void setDebugMode(boolean debug) {
		if (debug) {
			// Turning debug mode on again discards the previous record.
			DEBUG_INFO.set(new DebugInfo());
		} else {
			DEBUG_INFO.remove();
		}
	}

	/** 当前线程的调试信息；非调试模式返回一个不保留的记录 */
	public static DebugInfo getDebugInfo() {
		DebugInfo info = DEBUG_INFO.get();
		// A fresh record is made on each call, so what is written to it outside debug mode cannot
		// be read back later.
		return info != null ? info : new DebugInfo();
	}

	/** 方案的调试明细 */
	public static DebugDetail getDebugDetail(CreditScheme scheme) {
		return getDebugInfo().getDetail(scheme);
	}

	/** 一次调试运行的记录 */
	public static class DebugInfo {
		private Set<Long> orgIds = new HashSet<>();
		private final Map<Long, DebugDetail> details = new LinkedHashMap<>();

		public void addOrgId(long orgId) {
			orgIds.add(orgId);
		}

		public void setOrgIds(Set<Long> orgIds) {
			// The set is copied, so later changes to the caller's set do not reach it. A null set
			// throws.
			this.orgIds = new HashSet<>(orgIds);
		}

		public DebugDetail getDetail(CreditScheme scheme) {
			// There is one detail per scheme id, kept in the order the schemes were first seen.
			return details.computeIfAbsent(scheme.getId(), id -> new DebugDetail());
		}
	}

	/** 一个方案的调试明细 */
	public static class DebugDetail {
		private List<JournalGroup> journalGroups;
		private ArchiveCollection archiveCollection;
		private final List<CheckResult> checkResults = new ArrayList<>();
		private final List<String> infos = new ArrayList<>();

		public void setJournalGroups(List<JournalGroup> journalGroups) {
			this.journalGroups = journalGroups;
		}

		public void setArchiveCollection(ArchiveCollection archiveCollection) {
			this.archiveCollection = archiveCollection;
		}

		public void addCheckResult(CheckResult checkResult) {
			checkResults.add(checkResult);
		}

		/** 记录一条说明：来源类名和各部分文字 */
		public void info(Class<?> source, Object... parts) {
			// For example, info(Foo.class, "a", 3) records "Foo: a 3". A null part is written as
			// "null".
			StringBuilder line = new StringBuilder(source.getSimpleName()).append(':');
			for (Object part : parts) {
				line.append(' ').append(part);
			}
			infos.add(line.toString());
		}
	}
}
