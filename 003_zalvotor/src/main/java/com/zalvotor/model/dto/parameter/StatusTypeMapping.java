/*
 * Links a from-status id to a to-status id, writing both strings after the superclass fields and
 * reading them back in the same order. Equality and hash use the id plus both status ids.
 */
package com.zalvotor.model.dto.parameter;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class StatusTypeMapping extends DTOWithId {

	private String fromStatusId;
	private String toStatusId;

	@Override
	public DTOType getType() {
		return DTOType.STATUS_TYPE_MAPPING;
	}

	@Override
	public void serialize(ByteBuffer buffer) throws Exception {
		super.serialize(buffer);

		// The order here, from then to, must match the reads in parse, or the two ids come back
		// swapped.
		dataLength += buffer.putString(fromStatusId);
		dataLength += buffer.putString(toStatusId);

		commitSerialization(buffer);
	}

	@Override
	public void parse(ByteBuffer buffer) throws Exception {
		super.parse(buffer);

		fromStatusId = buffer.getString();
		toStatusId = buffer.getString();
	}

	public String getFromStatusId() {
		return fromStatusId;
	}

	public void setFromStatusId(String fromStatusId) {
		this.fromStatusId = fromStatusId;
	}

	public String getToStatusId() {
		return toStatusId;
	}

	public void setToStatusId(String toStatusId) {
		this.toStatusId = toStatusId;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		StatusTypeMapping that = (StatusTypeMapping) o;
		return Objects.equals(getId(), that.getId())
				&& Objects.equals(fromStatusId, that.fromStatusId)
				&& Objects.equals(toStatusId, that.toStatusId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(getId(), fromStatusId, toStatusId);
	}
}
