/*
 * Holds one auto-response rule: the call stage it answers, which calls trigger it, its message,
 * forwarding target, block patterns, on/off state and two running counters. It is Serializable
 * with its own writeObject and readObject, which write and read the fields in one fixed order and
 * store enums as ordinals.
 */
package com.belvivan.belvivan.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class PhoneRespStore implements Serializable
{
	private static final long serialVersionUID = -5393595155785974488L;

	public enum CallType
	{
		 ALL_CALLS,
		 MISSED_CALLS
	};

	/**
	 * A new instance is an inactive first-call rule for missed calls, with empty strings and zero
	 * counts.
	 */
	private Type type = Type.FIRST_CALL;
	private CallType callType = CallType.MISSED_CALLS;
	private String message = "";
	private String forwardAddress = "";
	private boolean forwarding = false;
	private boolean active = false;
	private long sentCount = 0;
	private long contactCount = 0;
	private String blockPatterns = "";

	public enum Type
	{
		FIRST_CALL,
		SECOND_CALL,
		THIRD_CALL;

		/**
		 * Display label for the constant; for example, SECOND_CALL gives "Second Call".
		 */
		public String getName()
		{
			switch(this)
			{
				case FIRST_CALL:
					return "First Call";
				case SECOND_CALL:
					return "Second Call";
				case THIRD_CALL:
					return "Third Call";
				default:
					return "First Call";
			}
		}
	}

	// Methods
	public Type getType()
	{
		return type;
	}

	/**
	 * Gives the same label as getType().getName() for the current type.
	 */
	public String getTypeName()
	{
		switch(type)
		{
			case FIRST_CALL:
				return "First Call";
			case SECOND_CALL:
				return "Second Call";
			case THIRD_CALL:
				return "Third Call";
			default:
				return "First Call";
		}
	}

	public void setType(Type p_value)
	{
		type = p_value;
	}

	public CallType getCallType()
	{
		return callType;
	}

	public void increaseSentCount()
	{
		++sentCount;
	}

	public void increaseContactCount()
	{
		++contactCount;
	}

	public void setCallType(CallType type)
	{
		callType = type;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public String getForwardAddress()
	{
		return forwardAddress;
	}

	public void setForwardAddress(String forwardAddress)
	{
		this.forwardAddress = forwardAddress;
	}

	public boolean isForwarding()
	{
		return forwarding;
	}

	public void setForwarding(boolean forwarding)
	{
		this.forwarding = forwarding;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public long getSentCount()
	{
		return sentCount;
	}

	public void setSentCount(long sentCount)
	{
		this.sentCount = sentCount;
	}

	public long getContactCount()
	{
		return contactCount;
	}

	public void setContactCount(long contactCount)
	{
		this.contactCount = contactCount;
	}

	public String getBlockPatterns()
	{
		return blockPatterns;
	}

	public void setBlockPatterns(String blockPatterns)
	{
		this.blockPatterns = blockPatterns;
	}

	/**
	 * The field order here must match readObject exactly. Strings go through writeUTF, so each
	 * must encode to at most 65535 bytes or a UTFDataFormatException is thrown.
	 */
	private void writeObject(ObjectOutputStream stream) throws IOException
	{
		stream.writeInt(type.ordinal());
		stream.writeInt(callType.ordinal());
		stream.writeUTF(message);
		stream.writeUTF(forwardAddress);
		stream.writeBoolean(forwarding);
		stream.writeBoolean(active);
		stream.writeLong(sentCount);
		stream.writeLong(contactCount);
		stream.writeUTF(blockPatterns);
	}

	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
	{
		// Ordinals map back by position, so reordering or removing Type or CallType constants
		// changes how stored data is read. An ordinal past the end throws
		// ArrayIndexOutOfBoundsException.
		type = Type.values()[stream.readInt()];
		callType = CallType.values()[stream.readInt()];
		message = stream.readUTF();
		forwardAddress = stream.readUTF();
		forwarding = stream.readBoolean();
		active = stream.readBoolean();
		sentCount = stream.readLong();
		contactCount = stream.readLong();
		blockPatterns = stream.readUTF();
	}
}
