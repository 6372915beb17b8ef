/*
 * Keeps the distributed locks taken by one holder, keyed by lock key in the order they were taken.
 * close delegates to unlockAll, so try-with-resources releases every lock gathered.
 */
package kd.scmc.ccm.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dlock.DLock;

/**
 * 便携锁：收集本次操作拿到的分布式锁，统一释放。同一把锁已持有时再次 tryLock 直接成功。
 */
public class Lock implements AutoCloseable {

	private final Map<String, DLock> locks = new LinkedHashMap<>();

	/**
	 * 尝试获取锁，不等待
	 *
	 * @param key 锁标识
	 * @return true——获取成功（或已持有）， false——锁被他人持有
	 */
	public synchronized boolean tryLock(String key) {
		// Because a held key returns early, the map never holds two locks for one key.
		if (locks.containsKey(key)) {
			return true;
		}
		DLock lock = DLock.create(key);
		// A lock that was not acquired is not stored, so unlockAll only releases locks this holder
		// got.
		if (!lock.tryLock()) {
			return false;
		}
		locks.put(key, lock);
		return true;
	}

	/**
	 * 释放所有已持有的锁，可重复调用
	 */
	public synchronized void unlockAll() {
		for (DLock lock : locks.values()) {
			lock.unlock();
		}
		// Clearing after unlocking makes a second call release nothing.
		locks.clear();
	}

	@Override
	public void close() {
		unlockAll();
	}
}
