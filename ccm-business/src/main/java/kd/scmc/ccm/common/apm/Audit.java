/*
 * Measures wall-clock time from the audit call until the returned Auditable is closed, then logs
 * the name and elapsed milliseconds at info level.
 */
package kd.scmc.ccm.common.apm;

import kd.bos.audit.Auditable;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 性能审计：包住一次信用调用，关闭时记录调用名和耗时
 */
public class Audit {

	private static final Log logger = LogFactory.getLog(Audit.class);

	/**
	 * 开始一次审计，与 try-with-resources 一起使用
	 *
	 * @param name 调用名，如 "ccm.check"
	 */
	public static Auditable audit(String name) {
		long begin = System.currentTimeMillis();
		return () -> logger.info(name + " cost " + (System.currentTimeMillis() - begin) + " ms");
	}
}
