/*
 * Holds five fixed negative integer codes, -1200 to -1204, naming failures in downloading a jar
 * and in finding, instantiating or calling code from it.
 */
package com.belsaria.utilities;

public class ErrorCode {
	
	public static final int ERROR_CODE_JAR_DOWNLOADFAILED = -1200;
	public static final int ERROR_CODE_JAR_CLASSNOTFOUND = -1201;
	public static final int ERROR_CODE_JAR_METHODNOTFOUND = -1202;
	public static final int ERROR_CODE_JAR_METHODERROR = -1203;
	public static final int ERROR_CODE_JAR_INSTANCEERROR = -1204;

}
