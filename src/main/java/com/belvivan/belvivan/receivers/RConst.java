package com.belvivan.belvivan.receivers;

/**
 * RECEIVER CONSTANTS (IDs)
 */
public class RConst
{
  /**
   * Short id tags. Where they are compared, they must match exactly.
   */
  public static final String INCOMING = "incoming";
  public static final String SCHEDULED = "scheduled";
  public static final String ONE_TIME = "onetime";
  public static final String TIMED = "timed";
  public static final String DAILY = "daily";
  public static final String OPT_OUT = "optout";
  public static final String INITIAL_TEXT_DEPLETED = "com.melvevo.initial_texts_depleted";

  public static final String SENT_BROADCAST_ACTION = "com.melvevo.sentReceipt";

  /**
   * Constants holder, never instantiated.
   */
  private RConst()
  {};
}
