/*
 * Carries the parameters of a hot-patch update query as one data object for the mtop request API.
 * Device and version fields are filled in through the setters. The endpoint name and version are
 * exposed both as public fields and through getApiName and getVersion.
 */
package com.taobao.updatecenter.query;

import mtopsdk.mtop.domain.IMTOPDataObject;

public class GetHotpatchUpdateInfoRequest implements IMTOPDataObject {
	/**
	 * API_NAME and VERSION are instance fields, not constants, and getApiName and getVersion
	 * return their current values.
	 */
	public String API_NAME = "mtop.taobao.client.getHotPatchUpdate";
	public String VERSION = "2.0";
	/**
	 * Both flags default to false and no method in this class changes them.
	 */
	public boolean NEED_ECODE = false;
	public boolean NEED_SESSION = false;
	public String group="taobao_plugin";
	public String mainVersion;
	public String apiLevel;
	public String brand;
	/**
	 * These three fields are private, so the setters are the only way to assign them from outside.
	 */
	private String patchVersion;
	private String netStatus;
	private String model;
	
	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}
	public String getApiLevel() {
		return apiLevel;
	}

	public void setApiLevel(String apiLevel) {
		this.apiLevel = apiLevel;
	}

	public String getNetStatus() {
		return netStatus;
	}

	public void setNetStatus(String netStatus) {
		this.netStatus = netStatus;
	}

	
	public String getMainVersion() {
		return mainVersion;
	}

	public void setMainVersion(String mainVersion) {
		this.mainVersion = mainVersion;
	}
	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getVersion() {
		return VERSION;
	}

	public String getApiName() {
		return API_NAME;
	}

	public String getPatchVersion() {
		return patchVersion;
	}

	public void setPatchVersion(String patchVersion) {
		this.patchVersion = patchVersion;
	}
}
