/*
 * Describes a message header of event, tag and target DTOType, written as 8, 16 and 16 bits after
 * the superclass fields. parse turns each code back into a constant through a reverse lookup, and
 * any unknown code throws InvalidObjectException, so that message fails to parse. Event decodes
 * through a switch and Tag through a map built from its values.
 */
package com.zalvotor.model.dto.signaling;

import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.util.ByteBuffer;

import java.io.InvalidObjectException;
import java.util.HashMap;
import java.util.Map;

public class SignalingType extends AbstractDTO {

	private Event event;
	private Tag tag;

	/**
	 * Target object type for message
	 */
	private DTOType target;

	public enum Event {

		/**
		 * Event codes skip 0x07, and reverse lists each code by hand, so a new constant also needs
		 * a matching case there.
		 */
		CREATE(0x03), UPDATE(0x04), DELETE(0x05), GET(0x06), VALIDATE(0x08),
		UPLOAD(0x09);

		private final byte event;

		Event(int event) {
			this.event = (byte) event;
		}

		public byte getEvent() {
			return event;
		}

		/**
		 * The Short is unboxed for the switch, so null throws NullPointerException. For example
		 * 0x06 returns GET, while 7 throws InvalidObjectException with message "7".
		 */
		public static Event reverse(Short event)
				throws InvalidObjectException {
			switch (event) {
				case 0x03:
					return SignalingType.Event.CREATE;
				case 0x04:
					return SignalingType.Event.UPDATE;
				case 0x05:
					return SignalingType.Event.DELETE;
				case 0x06:
					return SignalingType.Event.GET;
				case 0x08:
					return SignalingType.Event.VALIDATE;
				case 0x09:
					return SignalingType.Event.UPLOAD;
				default:
					throw new InvalidObjectException(event.toString());
			}
		}

	}

	public enum Tag {

		/**
		 * 600 in decimal is 0x258, and every tag code fits in a short.
		 */
		IDM(600),
		INDEX(0x261),
		MESSAGE(0x260),
		RESERVED(0x263),
		ORG(0x264),
		E_COM(0x2B5),
		LOCAL(0x25B),
		PARAMETER(0x276),
		CMS(0x27F);

		private final short tag;

		Tag(int tag) {
			this.tag = (short) tag;
		}

		public short getTag() {
			return tag;
		}

		/**
		 * Filled once from values(); if two constants shared a code, the later one would replace
		 * the earlier in the map.
		 */
		private static final Map<Short, SignalingType.Tag> lookup = new HashMap<>();
		static {
			for (SignalingType.Tag tag : Tag.values()) {
				lookup.put(tag.getTag(), tag);
			}
		}

		public static SignalingType.Tag reverse(Short tag)
				throws InvalidObjectException {
			if (lookup.containsKey(tag))
				return lookup.get(tag);
			throw new InvalidObjectException(tag.toString());
		}

	}

	/**
	 * Leaves event, tag and target null until parse fills them, and serialize needs all three set.
	 */
	public SignalingType() {
	}

	public SignalingType(Event event, Tag tag, DTOType target) {
		this.event = event;
		this.tag = tag;
		this.target = target;
	}

	@Override
	public DTOType getType() {
		return DTOType.SIGNALING_TYPE;
	}

	@Override
	public void serialize(ByteBuffer message) throws Exception {
		super.serialize(message);

		dataLength += message.put8bits((short) event.getEvent());
		dataLength += message.put16bits(tag.getTag());
		dataLength += message.put16bits(target.getType());

		commitSerialization(message);
	}

	@Override
	public void parse(ByteBuffer message) throws Exception {
		super.parse(message);

		event = Event.reverse(message.get8bits());
		// The cast gives a short that autoboxes to a Short key matching the lookup map.
		tag = Tag.reverse((short) message.get16bits());
		target = DTOType.reverse((short) message.get16bits());
	}

	public Event getEvent() {
		return event;
	}

	public Tag getTag() {
		return tag;
	}

	public DTOType getTarget() {
		return target;
	}

}
