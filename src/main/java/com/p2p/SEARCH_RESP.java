/*
 * Holds one device ID as raw bytes and turns it into a String, cutting the text at the first zero
 * byte.
 */
package com.p2p;

public class SEARCH_RESP {
	byte[] dev_id = null;
	
	
	
	
	public SEARCH_RESP() {
		
	}
	
	public SEARCH_RESP(byte[] dev_id) {
		this.dev_id = dev_id;
	}
	/**
	 * Example: {65, 66, 0, 67} gives "AB"; the bytes are decoded with the platform default
	 * charset.
	 */
	public static String bytesToString(byte[] arr) {
		int len = 0;
		
		for(len=0; len<arr.length; len++) {
			if(arr[len]==0)
				break;
		}
		
		if(len==0)
			return ""; 
		else
			return new String(arr, 0, len);
	}
	
	public String getDevId() {
		if(dev_id==null)
			return "";
		else
			return bytesToString(dev_id);
	}
}
