/*
 * Builds a Dimension from the ccm_dimension object loaded through OrmFacade. Each entry row's role
 * reference becomes a Role with number, name, base data entity key and controlled flag, added in
 * entry order.
 */
package kd.scmc.ccm.business.setting;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ccm.business.core.Dimension;
import kd.scmc.ccm.business.core.Role;
import kd.scmc.ccm.common.util.OrmFacade;

/**
 * 信控维度读取器：从 ccm_dimension 读出维度和按分录顺序排列的角色。
 */
public class DimensionReader {

	private OrmFacade ormFacade = new OrmFacade();

	/**
	 * @param id 维度ID
	 * @return 维度，不存在时为 null
	 */
	public Dimension getDimension(Object id) {
		DynamicObject rawDimension = ormFacade.loadSingleFromCache(id, "ccm_dimension");
		if (rawDimension == null) {
			return null;
		}
		Dimension dimension = new Dimension();
		dimension.setId(rawDimension.getLong("id"));
		for (DynamicObject row : rawDimension.getDynamicObjectCollection("entry")) {
			DynamicObject roleObj = row.getDynamicObject("role");
			Role role = new Role(roleObj.getString("number"));
			role.setRoleName(roleObj.getString("name"));
			// The id of the referenced base data entity becomes the role's base data entity key,
			// which DimensionValueGetter later uses to query that entity.
			role.setBasedataEntityKey(roleObj.getString("basedata.id"));
			role.setIsControled(roleObj.getBoolean("iscontroled"));
			dimension.getRoles().add(role);
		}
		return dimension;
	}
}
