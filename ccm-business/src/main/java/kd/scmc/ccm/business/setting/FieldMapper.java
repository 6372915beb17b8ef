package kd.scmc.ccm.business.setting;

import java.util.List;

/**
 * 字段映射：给出一组实体字段标识
 */
public interface FieldMapper {

	/**
	 * 映射到的全部字段标识
	 */
	List<String> getFieldKeys();
}
