// Stand-in for DdsBandwidthCommandType of the Talveno DDS client library, which is not in the tree:
// the kinds of bandwidth command, with the numeric code they travel as in "commandtype".
package com.talveno.mobilize.ddsclient.messagebus;

/**
 * Bandwidth command types. UNDEFINED stands for any code that names no type. They are declared in
 * priority order: BandwidthResource sorts one initiator's resources by ordinal and the first wins,
 * so a manual override beats an automatic agent setting, which beats the job's own request.
 */
public enum DdsBandwidthCommandType
{
  MANUAL_OVERRIDE(2),
  AUTO_AGENT(1),
  MANUAL_JOB(3),
  UNDEFINED(0);

  private final int code;

  DdsBandwidthCommandType(int code)
  {
    this.code = code;
  }

  public int getCode()
  {
    return code;
  }

  /**
   * @param code the numeric code as text, for example "3"
   * @return the type with that code, or UNDEFINED when the text is not a known code
   */
  public static DdsBandwidthCommandType getCommandType(String code)
  {
    try
    {
      int value = Integer.parseInt(code.trim());
      for (DdsBandwidthCommandType type : values())
      {
        if (type.code == value)
          return type;
      }
    }
    catch (NumberFormatException e)
    {
      // not a code
    }
    return UNDEFINED;
  }
}
