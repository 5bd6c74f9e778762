package com.belvivan.belvivan.modal;

/**
 * Plain holder of device details. Every field starts null, and the setters store values as given,
 * with no checks.
 */
public class DeviceModal {
	
	private String Phonenumber;
	private String AppVersion;
	private String DeviceType;
	private String AndroidVersion;
	
	/**
	 * The accessors keep their names whatever the field casing, so renaming a field does not
	 * affect callers.
	 */
	private String deviceId;

	private String DeviceName;

	public String getPhonenumber() {
		return Phonenumber;
	}

	public void setPhonenumber(String phonenumber) {
		Phonenumber = phonenumber;
	}

	public String getAppVersion() {
		return AppVersion;
	}

	public void setAppVersion(String appVersion) {
		AppVersion = appVersion;
	}

	public String getDeviceType() {
		return DeviceType;
	}

	public void setDeviceType(String deviceType) {
		DeviceType = deviceType;
	}

	public String getAndroidVersion() {
		return AndroidVersion;
	}

	public void setAndroidVersion(String androidVersion) {
		AndroidVersion = androidVersion;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceName() {
		return DeviceName;
	}

	public void setDeviceName(String deviceName) {
		DeviceName = deviceName;
	}


}
