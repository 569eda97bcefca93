/*
 * Holds a role's parent id and five sets of short type codes for create, update, delete, get and
 * menu, and writes them to and reads them from the project's ByteBuffer after the superclass
 * fields. serialize adds the count returned by each write to dataLength before
 * commitSerialization. parse must read in the same order: parent id, then the create, update,
 * delete, get and menu sets. Equality and hash cover id, name, description, parent id and all five
 * sets.
 */
package com.zalvotor.model.dto.parameter;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithName;
import com.zalvotor.model.dto.Treeable;
import com.zalvotor.util.ByteBuffer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Role DTO holding the allowed create, update, delete, get and menu types
 */
public class Role extends DTOWithName implements Treeable {

	private String parentId;
	/**
	 * The sets are final and the accessors below return them directly, so callers change a role's
	 * permissions by editing these sets in place.
	 */
	private final Set<Short> allowCreate = new HashSet<>();
	private final Set<Short> allowUpdate = new HashSet<>();
	private final Set<Short> allowDelete = new HashSet<>();
	private final Set<Short> allowGet = new HashSet<>();
	private final Set<Short> allowMenu = new HashSet<>();

	@Override
	public DTOType getType() {
		return DTOType.ROLE;
	}

	@Override
	public void serialize(ByteBuffer buffer) throws Exception {
		super.serialize(buffer);
		
		dataLength += buffer.putString(parentId);
		// Each Short is widened to int for putVarInts. HashSet order is unspecified, so the
		// written order of codes may vary between runs, but parse puts them back into a set, where
		// order does not matter.
		int[] tmpArray = allowCreate.stream().mapToInt(i -> i).toArray();
		dataLength += buffer.putVarInts(tmpArray);
		tmpArray = allowUpdate.stream().mapToInt(i -> i).toArray();
		dataLength += buffer.putVarInts(tmpArray);
		tmpArray = allowDelete.stream().mapToInt(i -> i).toArray();
		dataLength += buffer.putVarInts(tmpArray);
		tmpArray = allowGet.stream().mapToInt(i -> i).toArray();
		dataLength += buffer.putVarInts(tmpArray);
		tmpArray = allowMenu.stream().mapToInt(i -> i).toArray();
		dataLength += buffer.putVarInts(tmpArray);

		commitSerialization(buffer);
	}

	@Override
	public void parse(ByteBuffer buffer) throws Exception {
		super.parse(buffer);

		this.parentId = buffer.getString();
		// Each value is narrowed back with a short cast, so codes that came from these Short sets
		// round-trip unchanged, for example 300 is written as int 300 and read back as (short)
		// 300.
		Arrays.stream(buffer.getVarInts()).forEach(value -> allowCreate.add((short) value));
		Arrays.stream(buffer.getVarInts()).forEach(value -> allowUpdate.add((short) value));
		Arrays.stream(buffer.getVarInts()).forEach(value -> allowDelete.add((short) value));
		Arrays.stream(buffer.getVarInts()).forEach(value -> allowGet.add((short) value));
		Arrays.stream(buffer.getVarInts()).forEach(value -> allowMenu.add((short) value));
	}

	@Override
	public String getParentId() {
		return parentId;
	}

	@Override
	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public Set<Short> allowCreate() {
		return allowCreate;
	}

	public Set<Short> allowUpdate() {
		return allowUpdate;
	}

	public Set<Short> allowDelete() {
		return allowDelete;
	}

	public Set<Short> allowGet() {
		return allowGet;
	}

	public Set<Short> allowMenu() {
		return allowMenu;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		Role role = (Role) o;
		// Set fields are compared by content through Set.equals, so two roles holding the same
		// codes are equal even if the codes were added in a different order.
		return Objects.equals(getId(), role.getId())
				&& Objects.equals(getName(), role.getName())
				&& Objects.equals(getDescription(), role.getDescription())
				&& Objects.equals(parentId, role.parentId)
				&& Objects.equals(allowCreate, role.allowCreate)
				&& Objects.equals(allowUpdate, role.allowUpdate)
				&& Objects.equals(allowDelete, role.allowDelete)
				&& Objects.equals(allowGet, role.allowGet)
				&& Objects.equals(allowMenu, role.allowMenu);
	}

	@Override
	public int hashCode() {
		return Objects.hash(getId(), getName(), getDescription(), parentId,
				allowCreate, allowUpdate, allowDelete, allowGet, allowMenu);
	}
}
