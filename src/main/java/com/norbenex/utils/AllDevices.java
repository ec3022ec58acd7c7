/*
 * Holds one device response, with request id, success flag, device fields, method and a JSON
 * state, and turns it back into JSON text in toString. setReported stores the list and also
 * rebuilds state from it, so whichever of setReported or setState is called last decides what
 * toString writes under "state". cnNames is stored and returned but is never written by toString.
 */
package com.norbenex.utils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllDevices {

	private String RequestId;
	private int Success;
	private String DeviceId;
	private String DeviceName;
	private String DeviceType;
	private String DeviceSecret;
	private String DeviceStatus;
	private String ErrorMessage;

	private String method;
	private JSONObject state;
	private List<JSONObject> reported ;
	private JSONObject cnNames;

	public String getRequestId() {
		return RequestId;
	}
	public void setRequestId(String requestId) {
		RequestId = requestId;
	}
	public int getSuccess() {
		return Success;
	}
	public void setSuccess(int success) {
		Success = success;
	}
	public String getDeviceId() {
		return DeviceId;
	}
	public void setDeviceId(String deviceId) {
		DeviceId = deviceId;
	}
	public String getDeviceName() {
		return DeviceName;
	}
	public void setDeviceName(String deviceName) {
		DeviceName = deviceName;
	}
	public String getDeviceType() {
		return DeviceType;
	}
	public void setDeviceType(String deviceType) {
		DeviceType = deviceType;
	}
	public String getDeviceSecret() {
		return DeviceSecret;
	}
	public void setDeviceSecret(String deviceSecret) {
		DeviceSecret = deviceSecret;
	}
	public String getDeviceStatus() {
		return DeviceStatus;
	}
	public void setDeviceStatus(String deviceStatus) {
		DeviceStatus = deviceStatus;
	}
	public String getErrorMessage() {
		return ErrorMessage;
	}
	public void setErrorMessage(String errorMessage) {
		ErrorMessage = errorMessage;
	}
	public String getMethod() {
		return method;
	}
	public void setMethod(String method) {
		this.method = method;
	}
	public JSONObject getState() {
		return state;
	}
	public void setState(JSONObject state) {
		this.state = state;
	}
	public List<JSONObject> getReported() {
		return reported;
	}
	/**
	 * Wraps the entries as state {"reported":[...]}; for example, two objects a and b give
	 * {"reported":[a,b]}. A null list throws NullPointerException in the loop before state is
	 * replaced, because only JSONException is caught.
	 */
	public void setReported(List<JSONObject> reported) {
		this.reported = reported;
		try {
			JSONObject newState = new JSONObject();

			JSONArray newReported =new JSONArray();
			for (JSONObject re : reported) {
				newReported.put(re);
			}
			newState.put("reported",newReported);
			setState(newState);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public JSONObject getCnNames() {
		return cnNames;
	}
	public void setCnNames(JSONObject cnNames) {
		this.cnNames = cnNames;
	}

	@Override
	public String toString() {
		// Stays null, and is returned as null, if a JSONException is thrown while building the
		// object.
		String returnString = null;
		try {
			JSONObject json = new JSONObject();
			// Keys whose getter returns null are left out, since JSONObject.put with a null value
			// removes the key.
			json.put("RequestId", getRequestId());
			json.put("Success", getSuccess());
			json.put("DeviceId", getDeviceId());
			json.put("DeviceName", getDeviceName());
			// The literal "AllDevices" is always written here; the DeviceType field is not used.
			json.put("DeviceType", "AllDevices");
			json.put("DeviceSecret", getDeviceSecret());
			json.put("DeviceStatus", getDeviceStatus());
			json.put("ErrorMessage", getErrorMessage());

			json.put("method", getMethod());
			json.put("state", getState());
			
			returnString = json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return returnString;
	}

}
