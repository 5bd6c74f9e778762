/*
 * Public holder pairing a sent-message timestamp with a list of long values.
 */
package com.belvivan.belvivan.util;

import java.util.ArrayList;
import java.util.List;

public class IdenticalMsg {
	public long sentMsgTimestamp;
	public List<Long> msgs = new ArrayList<>();
}
