/*
 * Holds one message blast's text, group name, area-code filter, speed and acknowledgement id as
 * plain mutable fields.
 */
package com.belvivan.belvivan.util;

public class BlastData {
  
  private long ackId;
  private String message;
  private String groupName;
  private String areaCodeFilter;
  private String speed;
  
  public BlastData(){}
  
  public BlastData(String message, String groupName, String areaCodeFilter, String speed, long ackId){
    this.message = message;
    this.groupName = groupName;
    this.areaCodeFilter = areaCodeFilter;
    this.speed = speed;
    this.ackId = ackId;
  }
  
  /**
   * Matches only when the argument's message, group name and area code are non-null and equal to
   * this object's. Speed and ackId are ignored, and a null field on the argument never matches.
   */
  public boolean equal(BlastData data){
    if(data != null && data.getMessage() != null && data.getMessage().equals(this.message)){
      if(data != null && data.getGroupName() != null && data.getGroupName().equals(this.groupName)){
        if(data != null && data.getAreaCode() != null && data.getAreaCode().equals(this.areaCodeFilter)){
            return true;
        }
      }
    }
      
    return false;
  }
  

  public long getAckId() {
    return ackId;
  }

  public void setAckId(long ackId) {
    this.ackId = ackId;
  }

  public String getMessage() {
    return message;
  }

  public String getGroupName() {
    return groupName;
  }

  public String getAreaCode() {
    return areaCodeFilter;
  }

  public String getSpeed() {
    return speed;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public void setGroupName(String groupName) {
    this.groupName = groupName;
  }

  public void setAreaCodeFilter(String areaCodeFilter) {
    this.areaCodeFilter = areaCodeFilter;
  }

  public void setSpeed(String speed) {
    this.speed = speed;
  }


}
