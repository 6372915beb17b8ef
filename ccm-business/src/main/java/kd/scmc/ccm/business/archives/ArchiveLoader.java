package kd.scmc.ccm.business.archives;

import java.util.List;

import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.scheme.CreditScheme;

/**
 * 信用档案加载器：加载方案下今天有效的信用档案
 */
public interface ArchiveLoader {

	/** 方案下全部有效档案 */
	ArchiveCollection loadArchives(CreditScheme scheme);

	/** 方案下指定维度值的有效档案 */
	ArchiveCollection loadArchives(CreditScheme scheme, List<DimensionValue> dimensionValues);
}
