package kd.scmc.ccm.business.archives;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.scmc.ccm.business.core.DimensionValue;

/**
 * 信用档案集合，按维度值取档案。它本身是档案的 Collection，没有档案时在 ObjectUtils.isEmpty 等判断中为空。
 */
public class ArchiveCollection extends AbstractCollection<CreditArchive> {
	/**
	 * Keyed by DimensionValue equality. Iteration follows the order each value was first added,
	 * and a replaced archive keeps that position.
	 */
	private final Map<DimensionValue, CreditArchive> archives = new LinkedHashMap<>();

	/** Adds the archive under its dimension value; a later archive of the same value replaces it. */
	@Override
	public boolean add(CreditArchive archive) {
		archives.put(archive.getDimensionValue(), archive);
		return true;
	}

	/**
	 * Returns null when the dimension value has no archive.
	 */
	public CreditArchive get(DimensionValue dimensionValue) {
		return archives.get(dimensionValue);
	}

	public Collection<CreditArchive> values() {
		return archives.values();
	}

	@Override
	public Iterator<CreditArchive> iterator() {
		return archives.values().iterator();
	}

	@Override
	public int size() {
		return archives.size();
	}
}
