/*
 * Reads startup settings from query-string-like text such as
 * scheme=https&ipaddress=host&port=8443, which may be preceded by a page and '?'. Every getter
 * looks only at params[0] and delegates to getValueFromParams with its key.
 * getServerAddressFromParams combines three of the values into a base address. Missing values come
 * back as null, except the port, which falls back to 443.
 */
package com.belsaria.utilities;

import java.util.regex.PatternSyntaxException;

public class ParameterListManager {
	
	/**
	 * Lookup keys; getValueFromParams matches them ignoring case.
	 */
	public static final String serverURLSchemeTag = "scheme";
	public static final String serverIPAddressTag = "ipaddress";
	public static final String serverPortTag = "port";
	public static final String downloaderJarRelativePathTag = "downloaderpath";
	public static final String projectPathTag = "project_path";
	public static final String dumpPathTag = "dump_path";
	public static final String reimportURLTag = "reimport_path";
	public static final String clearAllTag = "clear_all";
	
	/**
	 * Returns null unless both scheme and address are present. The result is the scheme, '://',
	 * the address, ':' and the port, so the sample text above ends in ':8443', and text without a
	 * port entry ends in ':443'.
	 */
	public static String getServerAddressFromParams(String[] params) {
		
		String ret = null;
		String scheme = null;
		String address = null;
		int port = 443;

		scheme = ParameterListManager.getURLSchemeFromParams(params);
		address = ParameterListManager.getIPAddressFromParams(params);
		port = ParameterListManager.getPortFromParams(params);
		if(scheme != null && address != null) {
			ret = scheme + "://" + address + ":" + port;
		}
		
		return ret;
	}
	
	public static String getURLSchemeFromParams(String[] params) {
		
		String ret = null;
		
		if(params != null && params.length > 0)
			ret = ParameterListManager.getValueFromParams(params[0], ParameterListManager.serverURLSchemeTag);
		
		return ret;
	}
	
	public static String getIPAddressFromParams(String[] params) {
		
		String ret = null;
		
		if(params != null && params.length > 0)
			ret = ParameterListManager.getValueFromParams(params[0], ParameterListManager.serverIPAddressTag);
		
		return ret;
	}
	
	/**
	 * A missing port makes getValueFromParams return null, and Integer.parseInt(null) throws
	 * NumberFormatException, so the default is used and a stack trace is printed as well.
	 */
	public static int getPortFromParams(String[] params) {
		
		int ret = 443; // default value
		
		if(params != null && params.length > 0) {
			try {
				ret = Integer.parseInt(ParameterListManager.getValueFromParams(params[0], ParameterListManager.serverPortTag));
			} catch(NumberFormatException e) {
				// set the default value in case of conversion error
				System.out.println("ParameterListManager->getPortFromParams error converting the port parameter '" + ParameterListManager.getValueFromParams(params[0], ParameterListManager.serverPortTag) + "' to number! Using default value (443)!");
				e.printStackTrace();
				ret = 443;
			}
		}
		
		return ret;
	}
	
	public static String getDownloaderPathFromParams(String[] params) {
		
		String ret = null;
		
		if(params != null && params.length > 0)
			ret = ParameterListManager.getValueFromParams(params[0], ParameterListManager.downloaderJarRelativePathTag);
		
		return ret;
	}
	
	public static String getProjectPathFromParams(String[] params) {
		
		String ret = null;
		
		if(params != null && params.length > 0)
			ret = ParameterListManager.getValueFromParams(params[0], ParameterListManager.projectPathTag);
		
		return ret;
	}
	
	public static String getDatabaseDumpPathFromParams(String[] params) {
		
		String ret = null;
		
		if(params != null && params.length > 0)
			ret = ParameterListManager.getValueFromParams(params[0], ParameterListManager.dumpPathTag);
		
		return ret;
	}
	
	public static String getReimportURLFromParams(String[] params) {
		
		String ret = null;
		
		if(params != null && params.length > 0)
			ret = ParameterListManager.getValueFromParams(params[0], ParameterListManager.reimportURLTag);
		
		return ret;
	}
	
	public static String getClearAllFromParams(String[] params) {
		
		String ret = null;
		
		if(params != null && params.length > 0)
			ret = ParameterListManager.getValueFromParams(params[0], ParameterListManager.clearAllTag);
		
		return ret;
	}
	
	
	/**
	 * Returns the value of the first pair whose key equals keyToSearch ignoring case, or null;
	 * values are returned as written, without URL decoding.
	 */
	public static String getValueFromParams(String params, String keyToSearch) {
		
		String[] paramList = null;
		String[] keyValue = null;
		String key = null;
		String value = null;
		String ret = null;
		int i = 0;
		int index = -1;
		String realParams = null;
		
		if(params != null && params.length() > 0) {
			// check if the standard URL characters are present and strip them
			index = params.indexOf("?");
			if(index >= 0) {
				realParams = params.substring(index + 1);
			} else {
				realParams = params;
			}
			
			try {
				paramList = realParams.split("&");
				for(i=0; i<paramList.length; i++) {
					// Only entries that split into exactly two parts count. 'port=' yields one
					// part because split drops trailing empty strings, and 'a=b=c' yields three,
					// so both are skipped.
					keyValue = paramList[i].split("=");
					if(keyValue != null) {
						if(keyValue.length == 2) {
							key = keyValue[0];
							value = keyValue[1];
							if(key.equalsIgnoreCase(keyToSearch)) {
								ret = value;
								break;
							}
						}
					}
				}
				
			} catch(PatternSyntaxException e) {
				e.printStackTrace();
			}
		}
		
		return ret;
	}
}
