/*
 * Checks a CreditScheme before use. It first checks whether the raw scheme's bizstate marks it as
 * being recalculated. It then checks that the entity config of every bill strategy maps a field
 * for every dimension role, and reports any failure through a CheckResult with a localized
 * message.
 */
package kd.scmc.ccm.business.scheme;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.ccm.business.check.CheckResult;
import kd.scmc.ccm.business.core.Dimension;
import kd.scmc.ccm.business.core.Field;
import kd.scmc.ccm.business.core.Role;
import kd.scmc.ccm.business.setting.EntityConfig;

public class SchemeValidator {

	/**
	 * 检查方案配置
	 * 
	 * @param scheme
	 * @return
	 */
	public CheckResult validate(CreditScheme scheme) {
		// A scheme that is being recalculated returns at once, without the mapping check.
		CheckResult checkResult = checkSchemeBizState(scheme);
		if (!checkResult.isSuccess()) {
			return checkResult;
		}

		Dimension dimension = scheme.getDimension();
		List<Role> roles = dimension.getRoles();
		List<BillStrategy> billStrategies = scheme.getBillStrategies();
		// Each strategy's config must already be attached, as SchemeReader does when the entity
		// config reader returns a matching key. Every missing role mapping replaces the result, so
		// the returned message names the last missing entity and role pair. If none is missing,
		// the successful biz-state result is returned.
		for (BillStrategy billStrategy : billStrategies) {
			EntityConfig config = billStrategy.getConfig();
			for (Role role : roles) {
				Field roleField = config.getRoleField(role.getRoleType());
				if (roleField == null) {
					String entityKey = config.getEntityKey();
					MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityKey);
					String entityDisplayName = dataEntityType.getDisplayName().getLocaleValue();

					String messageTemplate = ResManager
							.loadKDString("信用控制管理：请先通过【单据注册】配置“%1$s”的“%2$s”字段映射，再进行操作。",
									"SchemeValidator_2", "scmc-ccm-business", new Object[0]);
					checkResult = new CheckResult(scheme, entityKey);
					checkResult.setSuccess(false);
					checkResult.setMessage(String.format(messageTemplate, entityDisplayName, role.getRoleName()));
				}
			}
		}
		return checkResult;
	}

	/**
	 * 检查方案基本设置
	 * 
	 * @param scheme
	 * @return
	 */
	public CheckResult checkSetting(CreditScheme scheme) {
		// Runs the same role-mapping check without the bizstate gate, starting from a success
		// result that has no scheme attached.
		CheckResult checkResult = new CheckResult();
		checkResult.setSuccess(true);
		Dimension dimension = scheme.getDimension();
		List<Role> roles = dimension.getRoles();
		List<BillStrategy> billStrategies = scheme.getBillStrategies();
		for (BillStrategy billStrategy : billStrategies) {
			EntityConfig config = billStrategy.getConfig();
			for (Role role : roles) {
				Field roleField = config.getRoleField(role.getRoleType());
				if (roleField == null) {
					String entityKey = config.getEntityKey();
					MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityKey);
					String entityDisplayName = dataEntityType.getDisplayName().getLocaleValue();

					String messageTemplate = ResManager
							.loadKDString("信用控制管理：请先通过【单据注册】配置“%1$s”的“%2$s”字段映射，再进行操作。",
									"SchemeValidator_2", "scmc-ccm-business", new Object[0]);
					checkResult = new CheckResult(scheme, entityKey);
					checkResult.setSuccess(false);
					checkResult.setMessage(String.format(messageTemplate, entityDisplayName, role.getRoleName()));
				}
			}
		}
		return checkResult;
	}

	/**
	 * 信用方案初始化重算中，显示不可用。
	 * 
	 * @param scheme 信用方案实体数据
	 * @return 检查结果
	 */
	private CheckResult checkSchemeBizState(CreditScheme scheme) {
		DynamicObject rawScheme = scheme.getRawScheme();
		String bizState = rawScheme.getString("bizstate");
		CheckResult checkResult = new CheckResult();
		checkResult.setSuccess(true);

		// Only the "initing" state fails; any other value, null included, leaves the result
		// successful.
		if ("initing".equals(bizState)) {
			String message = String.format(
					ResManager.loadKDString("信用方案%s正在重算中，请稍后再试。", "SchemeValidator_1", "scmc-ccm-business",
							new Object[0]),
					rawScheme.getString("name"));
			// The failure concerns the scheme rather than a bill, so the bill number is left empty
			// and the scheme id is recorded instead.
			checkResult.setBillno("");
			checkResult.setSuccess(false);
			checkResult.setMessage(message);
			checkResult.setSchemeId(rawScheme.getLong("id"));
		}
		return checkResult;
	}
}
