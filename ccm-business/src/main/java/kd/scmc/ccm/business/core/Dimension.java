/*
 * Credit control dimension: an id and an ordered role list, whose order fixes the text form of a
 * DimensionValue.
 */
package kd.scmc.ccm.business.core;

import java.util.ArrayList;
import java.util.List;

/**
 * 信控维度：维度ID和按分录顺序排列的角色。
 */
public class Dimension {

	private long id;
	private List<Role> roles = new ArrayList<>();

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public List<Role> getRoles() {
		return roles;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality and hash use only the id; the roles are not compared.
		return obj instanceof Dimension && ((Dimension) obj).id == id;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(id);
	}
}
