/*
 * Plain holder for how one document entity is controlled within a credit scheme: the operations
 * that occupy, return, check or reverse credit, the forward direction, the value rules and the
 * document's registration config. Setters do no checking. List fields start empty, and the setters
 * replace them with the caller's own list.
 */
package kd.scmc.ccm.business.scheme;

import java.util.ArrayList;
import java.util.List;

import kd.scmc.ccm.business.core.Direction;
import kd.scmc.ccm.business.core.Expression;
import kd.scmc.ccm.business.setting.EntityConfig;

/**
 * 单据策略：一种管控单据在信控方案中的操作、方向、取值规则和单据配置，由 SchemeReader 从 ccm_billstrategy 读出。
 */
public class BillStrategy {

	/** 管控单据实体标识 */
	private String entityKey;
	/** 控制方式（方案分录的 controlmode） */
	private String mode;
	/** 占用操作 */
	private List<String> reduceOps = new ArrayList<>();
	/** 返还操作 */
	private List<String> increaseOps = new ArrayList<>();
	/** 检查操作 */
	private List<String> checkOps = new ArrayList<>();
	/** 正向动作（大写的 REDUCE/INCREASE） */
	private String forwardAction;
	/** 正向流水方向 */
	private Direction direction;
	/** 更新操作：占用/返还操作中不属于还原动作的那个 */
	private String updateOp;
	/** 还原操作，如反审核 */
	private List<String> reverseOps = new ArrayList<>();
	/** 检查取值规则 */
	private List<Expression> expressions = new ArrayList<>();
	/** 取数单据（assingentity）的过滤规则 */
	private Expression expression;
	/** 单据注册配置 */
	private EntityConfig config;
	/** 逾期计算日期字段 */
	private String calculateDate;
	/** 逾期计算金额字段 */
	private String calculateAmt;
	/** 取数单据实体标识 */
	private String assingEntityKey;
	/** 插件类型 */
	private String pluginType;
	/** 插件类名 */
	private String pluginName;

	public String getEntityKey() {
		return entityKey;
	}

	public void setEntityKey(String entityKey) {
		this.entityKey = entityKey;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public void setReduceOps(List<String> reduceOps) {
		this.reduceOps = reduceOps;
	}

	public void setIncreaseOps(List<String> increaseOps) {
		this.increaseOps = increaseOps;
	}

	/**
	 * Returns the backing list, as getReverseOps and getExpressions do, so entries a caller adds
	 * change this strategy.
	 */
	public List<String> getCheckOps() {
		return checkOps;
	}

	public void setCheckOps(List<String> checkOps) {
		this.checkOps = checkOps;
	}

	public void setForwardAction(String forwardAction) {
		this.forwardAction = forwardAction;
	}

	public Direction getDirection() {
		return direction;
	}

	public void setDirection(Direction direction) {
		this.direction = direction;
	}

	public String getUpdateOp() {
		return updateOp;
	}

	public void setUpdateOp(String updateOp) {
		this.updateOp = updateOp;
	}

	public List<String> getReverseOps() {
		return reverseOps;
	}

	public void setReverseOps(List<String> reverseOps) {
		this.reverseOps = reverseOps;
	}

	public List<Expression> getExpressions() {
		return expressions;
	}

	/**
	 * Stores the given list as is; a null here makes getExpressions return null, and
	 * CreditScheme.getExpressions passes that null on unchanged.
	 */
	public void setExpressions(List<Expression> expressions) {
		this.expressions = expressions;
	}

	/**
	 * The single filter expression for the source entity, kept apart from the list of value rules
	 * returned by getExpressions.
	 */
	public Expression getExpression() {
		return expression;
	}

	public void setExpression(Expression expression) {
		this.expression = expression;
	}

	public EntityConfig getConfig() {
		return config;
	}

	public void setConfig(EntityConfig config) {
		this.config = config;
	}

	public String getCalculateDate() {
		return calculateDate;
	}

	public void setCalculateDate(String calculateDate) {
		this.calculateDate = calculateDate;
	}

	public String getCalculateAmt() {
		return calculateAmt;
	}

	public void setCalculateAmt(String calculateAmt) {
		this.calculateAmt = calculateAmt;
	}

	/**
	 * Entity key of the documents the filter expression is applied to, held separately from
	 * entityKey.
	 */
	public String getAssingEntityKey() {
		return assingEntityKey;
	}

	public void setAssingEntityKey(String assingEntityKey) {
		this.assingEntityKey = assingEntityKey;
	}

	/**
	 * Only stored; CreditScheme.getPlugin decides on the plugin name alone.
	 */
	public void setPluginType(String pluginType) {
		this.pluginType = pluginType;
	}

	/**
	 * CreditScheme.getPlugin trims this and, when it is not blank, instantiates the named class
	 * through its no-argument constructor.
	 */
	public String getPluginName() {
		return pluginName;
	}

	public void setPluginName(String pluginName) {
		this.pluginName = pluginName;
	}
}
