/*
 * Carries one shortcut's id, package, class, name and extra text, and can be written into and read
 * back from a Parcel so it can pass between components. Both plain constructors fill every text
 * field with "0", and the no-argument one sets the id to -1, which is what DataShortcut returns
 * for a missing row.
 */
package com.quasatec.floating_info.utils;

import android.os.Parcel;
import android.os.Parcelable;

public class InfoShortcut implements Parcelable {
	
	private int shortcutId;
	private String appPkg;
	private String appClass;
	private String appName;
	private String appSubInfo;
	
	public InfoShortcut(){
		shortcutId = -1;
		appPkg = "0";
		appClass = "0";
		appName = "0";
		appSubInfo = "0";
	}
	
	public InfoShortcut(int id){
		this.shortcutId = id;
		appPkg = "0";
		appClass = "0";
		appName = "0";
		appSubInfo = "0";
	}
	
	public String getAppClass() {
		return appClass;
	}
	
	public String getAppName() {
		return appName;
	}
	
	public String getAppPkg() {
		return appPkg;
	}
	
	public String getAppSubInfo() {
		return appSubInfo;
	}
	
	public int getShortcutId() {
		return shortcutId;
	}
	
	public void setAppClass(String appClass) {
		this.appClass = appClass;
	}
	
	public void setAppName(String appName) {
		this.appName = appName;
	}
	
	public void setAppPkg(String appPkg) {
		this.appPkg = appPkg;
	}
	
	public void setAppSubInfo(String appSubInfo) {
		this.appSubInfo = appSubInfo;
	}
	
	public void setShortcutId(int shortcutId) {
		this.shortcutId = shortcutId;
	}

	public static final Creator<InfoShortcut> CREATOR = new Creator<InfoShortcut>() {  
	      public InfoShortcut createFromParcel(Parcel in) {
	          return new InfoShortcut(in);
	      }  

	      public InfoShortcut[] newArray(int size) {  
	          return new InfoShortcut[size];
	      }			  
	};
	
	/**
	 * Reads fields in the exact order writeToParcel writes them, an int and then four strings;
	 * changing one order without the other garbles every shortcut read back from a Parcel.
	 */
	public InfoShortcut(Parcel in) {
		shortcutId  = in.readInt();
		appPkg = in.readString();
		appClass = in.readString();
		appName = in.readString();
		appSubInfo = in.readString();
	} 
	
	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(shortcutId);
		dest.writeString(appPkg);
		dest.writeString(appClass);
		dest.writeString(appName);
		dest.writeString(appSubInfo);
	}
}
