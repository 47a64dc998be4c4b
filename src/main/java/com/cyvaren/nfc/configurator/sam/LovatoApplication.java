/*
 * Keeps the state that several parts of the app share while it runs: the folder layout, the loaded
 * model and its parameters, the current NDEF message object, the device password, the
 * authentication, busy and offline-edit flags, the event-log counters and a debug switch. Each
 * member has a getter, and all except the four derived folder paths have a plain setter, so
 * whatever one caller stores is what the next one reads. setRootFolder is the only setter with
 * logic, and it derives all four subfolder paths in one step.
 */
package com.cyvaren.nfc.configurator.sam;

import com.cyvaren.nfc.configurator.driver.Model;
import com.cyvaren.nfc.configurator.driver.Parameter;
import com.cyvaren.nfc.configurator.nfc.NDEFLovatoMessage;
import com.cyvaren.nfc.configurator.stproprietary.NFCApplication;

import java.util.LinkedHashMap;

public class LovatoApplication extends NFCApplication {
	
	/**
	 * Members
	 */
	private NDEFLovatoMessage nfcDevice;
	private String rootFolder;
	private String driverFolder;
	private String dataFolder;
	private String imagesFolder;
	private String tmpFolder;
	private boolean isDebugEnabled = false;
	private String culture;
	private boolean isWiFiCX02Available;	
	/**
	 * A LinkedHashMap keeps its keys in insertion order, so iteration follows the order in which
	 * parameters were put in; getParameters hands out this same map, so a change made by one
	 * caller shows up for all, and it is null until setParameters runs.
	 */
	private LinkedHashMap<String, Parameter> parameters;	
	private boolean isBusy = false;
	private boolean isOfflineEdit = false;
	private Model model;
	private long currentDevicePassword;
	private boolean isAuthenticathed = false;
	/**
	 * The three event-log counters start at -1 until they are set; a short holds at most 32767, so
	 * a larger count cast down by a caller becomes negative.
	 */
	private short eventLogPointer = -1;
	private short eventLogCounter = -1;
	private short eventLogNumber = -1;
	private boolean closeThreadsOnPause = true;
	
	public boolean isDebugEnabled() {
		return isDebugEnabled;
	}

	public void setDebugEnabled(boolean isDebugEnabled) {
		this.isDebugEnabled = isDebugEnabled;
	}
	
	/**
	 * The paths are joined with "/", so a root of /data/app gives /data/app/Driver, /data/app/Data
	 * and so on; nothing is created on disk here, the four folder getters return null before the
	 * first call, and a null root produces paths that start with "null/".
	 */
	public void setRootFolder(String rootFolder) {
		this.rootFolder = rootFolder;
		this.driverFolder = rootFolder + "/Driver";
		this.dataFolder = rootFolder + "/Data";
		this.imagesFolder = rootFolder + "/Images";
		this.tmpFolder = rootFolder + "/Tmp";
	}
	
	public String getRootFolder() {
		return rootFolder;
	}
	
	public String getDriverFolder() {
		return driverFolder;
	}

	public String getDataFolder() {
		return dataFolder;
	}
	
	public String getImagesFolder() {
		return imagesFolder;
	}
	
	public String getTmpFolder() {
		return tmpFolder;
	}
	
	public Model getModel() {
		return model;
	}

	public void setModel(Model model) {
		this.model = model;
	}
	
	public String getCulture() {
		return culture;
	}

	public void setCulture(String culture) {
		this.culture = culture;
	}

	public boolean isWiFiCX02Available() {
		return isWiFiCX02Available;
	}

	public void setWiFiCX02Available(boolean isWiFiCX02Available) {
		this.isWiFiCX02Available = isWiFiCX02Available;
	}

	public LinkedHashMap<String, Parameter> getParameters() {
		return parameters;
	}

	public void setParameters(LinkedHashMap<String, Parameter> parameters) {
		this.parameters = parameters;
	}

	public boolean getIsBusy() {
		return isBusy;
	}

	public void setIsBusy(boolean isBusy) {
		this.isBusy = isBusy;
	}

	public boolean isAuthenticathed() {
		return isAuthenticathed;
	}

	public void setAuthenticathed(boolean isAuthenticathed) {
		this.isAuthenticathed = isAuthenticathed;
	}	
	
	public short getEventLogPointer() {
		return eventLogPointer;
	}

	public void setEventLogPointer(short eventLogPointer) {
		this.eventLogPointer = eventLogPointer;
	}

	public short getEventLogCounter() {
		return eventLogCounter;
	}

	public void setEventLogCounter(short eventLogCounter) {
		this.eventLogCounter = eventLogCounter;
	}

	public short getEventLogNumber() {
		return eventLogNumber;
	}

	public void setEventLogNumber(short eventLogNumber) {
		this.eventLogNumber = eventLogNumber;
	}

	public boolean isCloseThreadsOnPause() {
		return closeThreadsOnPause;
	}

	public void setCloseThreadsOnPause(boolean closeThreadsOnPause) {
		this.closeThreadsOnPause = closeThreadsOnPause;
	}

	public NDEFLovatoMessage getNfcDevice() {
		return nfcDevice;
	}

	public void setNfcDevice(NDEFLovatoMessage nfcDevice) {
		this.nfcDevice = nfcDevice;
	}

	public long getCurrentDevicePassword() {
		return currentDevicePassword;
	}

	public void setCurrentDevicePassword(long currentDevicePassword) {
		this.currentDevicePassword = currentDevicePassword;
	}

	public boolean isOfflineEdit() {
		return isOfflineEdit;
	}

	public void setIsOfflineEdit(boolean isOfflineEdit) {
		this.isOfflineEdit = isOfflineEdit;
	}
}
