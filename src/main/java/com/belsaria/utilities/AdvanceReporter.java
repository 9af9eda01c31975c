/*
 * Reports the progress of an import run to a server page by POSTing multipart form fields and
 * reading back a JSON answer. Each public method turns its arguments into a list of field maps
 * keyed by the DownloadManager name, type and value tags. It then hands the list to
 * callStepReportPage, which sends the request and decides the boolean result. A run is reported as
 * a start event, then step events (errors go out as steps too), then a stop event. A true lock
 * flag in any answer surfaces as ImportLockException so the caller can halt the import.
 */
package com.belsaria.utilities;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvanceReporter {
	
	/**
	 * The path already starts with '/', and the methods join it to the base URL's string form with
	 * another '/', so the request path begins with two slashes.
	 */
	private static final String reportPageRelativePath = "/vimarbyweb/modules/talraren-byme/javaimporter_state.php";
	/**
	 * Value of the answer's result field that counts as success; any other number makes the report
	 * methods return false.
	 */
	private static final int resultOK = 0;
	private static final LogUtility logger = new LogUtility("[AdvanceReporter]");
	
	
	/**
	 * Sends a single field, event=start; returns false if the URL cannot be built or the server
	 * does not answer with result 0.
	 */
	public static boolean reportStart(URL baseURL) throws ImportLockException {
	
		boolean ret = false;
		String url = null;
		ArrayList<HashMap<String,Object>> params = null;
		HashMap<String,Object> param = null;
		
		try {
			// build the URL
			url = baseURL + "/" + reportPageRelativePath;
			// create the params
			params = new ArrayList<HashMap<String,Object>>(1);
			param = new HashMap<String,Object>();
			param.put(DownloadManager.parameterNameTag, "event");
			param.put(DownloadManager.parameterContentTypeTag,"text/plain");
			param.put(DownloadManager.parameterValueTag, "start");
			params.add(param);
			// call the start report page
			ret = callStepReportPage(new URL(url), params);
		} catch (MalformedURLException e) {
			logger.log("AdvanceReporter->reportStart ERROR calling URL <" + url + ">");
			e.printStackTrace();
			logger.log(e);
		}
		
		return ret;
	}
	
	/**
	 * Sends event=stop with a fixed step of 5 and the caller's JSON text as an application/json
	 * field; a null resultJSON raises a NullPointerException inside callURL, which is caught
	 * below, so false comes back.
	 */
	public static boolean reportEnd(URL baseURL, String resultJSON) throws ImportLockException {
		
		boolean ret = false;
		String url = null;
		ArrayList<HashMap<String,Object>> params = null;
		HashMap<String,Object> param = null;
		
		try {
			// build the URL
			url = baseURL + "/" + reportPageRelativePath;
			// create the params
			params = new ArrayList<HashMap<String,Object>>(3);
			
			param = new HashMap<String,Object>();
			param.put(DownloadManager.parameterNameTag, "event");
			param.put(DownloadManager.parameterContentTypeTag,"text/plain");
			param.put(DownloadManager.parameterValueTag, "stop");
			params.add(param);
			
			param = new HashMap<String,Object>();
			param.put(DownloadManager.parameterNameTag, "step");
			param.put(DownloadManager.parameterContentTypeTag,"text/plain");
			param.put(DownloadManager.parameterValueTag, "5");
			params.add(param);
			
			param = new HashMap<String,Object>();
			param.put(DownloadManager.parameterNameTag, "jsonresult");
			param.put(DownloadManager.parameterContentTypeTag,"application/json");
			param.put(DownloadManager.parameterValueTag, resultJSON);
			params.add(param);
			// call the end report page
			ret = callStepReportPage(new URL(url), params);
			
		} catch (MalformedURLException e) {
			logger.log("AdvanceReporter->reportEnd ERROR calling URL <" + url + ">");
			e.printStackTrace();
			logger.log(e);
		}
		
		return ret;
	}
	
	/**
	 * Sends event=step with five text fields, numbers written in decimal via Integer.toString; a
	 * null description fails the same way as a null resultJSON in reportEnd.
	 */
	public static boolean reportStep(URL baseURL, int stepNumber, String stepDescription, int progressPercent, String progressDescription) throws ImportLockException {
		
		boolean ret = false;
		String url = null;
		ArrayList<HashMap<String,Object>> params = null;
		HashMap<String,Object> param = null;
		
		try {
			// build the URL
			url = baseURL + "/" + reportPageRelativePath;
			// create the params
			params = new ArrayList<HashMap<String,Object>>(5);
			
			param = new HashMap<String,Object>();
			param.put(DownloadManager.parameterNameTag, "event");
			param.put(DownloadManager.parameterContentTypeTag,"text/plain");
			param.put(DownloadManager.parameterValueTag, "step");
			params.add(param);
			
			param = new HashMap<String,Object>();
			param.put(DownloadManager.parameterNameTag, "stepnumber");
			param.put(DownloadManager.parameterContentTypeTag,"text/plain");
			param.put(DownloadManager.parameterValueTag, Integer.toString(stepNumber));
			params.add(param);
			
			param = new HashMap<String,Object>();
			param.put(DownloadManager.parameterNameTag, "stepdescription");
			param.put(DownloadManager.parameterContentTypeTag,"text/plain");
			param.put(DownloadManager.parameterValueTag, stepDescription);
			params.add(param);
			
			param = new HashMap<String,Object>();
			param.put(DownloadManager.parameterNameTag, "progresspercent");
			param.put(DownloadManager.parameterContentTypeTag,"text/plain");
			param.put(DownloadManager.parameterValueTag, Integer.toString(progressPercent));
			params.add(param);
			
			param = new HashMap<String,Object>();
			param.put(DownloadManager.parameterNameTag, "progressdescription");
			param.put(DownloadManager.parameterContentTypeTag,"text/plain");
			param.put(DownloadManager.parameterValueTag, progressDescription);
			params.add(param);
			// call the step report page
			ret = callStepReportPage(new URL(url), params);
			
		} catch (MalformedURLException e) {
			logger.log("AdvanceReporter->reportStep ERROR calling URL <" + url + ">");
			e.printStackTrace();
			logger.log(e);
		}
		
		return ret;
	}
	
	/**
	 * Reuses reportStep, putting the code in both the step number and the percent field; for -1200
	 * the server receives stepnumber=-1200 and progresspercent=-1200, with both descriptions set
	 * to ERROR.
	 */
	public static boolean reportError(URL baseURL, int errorCode) throws ImportLockException {
		
		logger.log("AdvanceReporter->reportError calling error step <" + errorCode + ">");
		return AdvanceReporter.reportStep(baseURL, errorCode, "ERROR", errorCode, "ERROR");
	}
	
	/**
	 * Returns true only when a response arrives, parses as JSON and carries result 0 with no true
	 * lock flag. The certificate authorities are reinstalled before every request, and a failure
	 * there only prints a stack trace because no logger is passed.
	 */
	private static boolean callStepReportPage(URL page, ArrayList<HashMap<String,Object>> params) throws ImportLockException {
		
		JSONObject result = null;
		String response = null;
		boolean ret = false;
		int numericResult = -1;
		boolean lock = false;
		
		// set the WEB default certification authority
		DownloadManager.setByWEBDefaultCertificationAuthority(null);
		// call to download
		try {
			response = DownloadManager.callURL(page,params);
			// A null response means the server answered with a content type other than text or
			// JSON, so the result stays false.
			if(response != null) {
				// create the JSON object
				result = new JSONObject(response);
				// parse the response
				numericResult = result.getInt("result");
				// A missing or non-integer result field makes getInt throw JSONException, caught
				// below, so the report counts as failed.
				ret = (numericResult == resultOK);
				if(result.has("lock")) {
					lock = result.getBoolean("lock");
					if(lock) {
						// throw the import lock exception
						ret = false;
						// ImportLockException is not among the caught types, so it leaves this
						// method and every public report method.
						throw new ImportLockException("Lock found on response <" + response + ">! Stop JAVA import!"); // import lock
					}
				}
			}
		} catch (NullPointerException | IOException e) {
			logger.log("AdvanceReporter->reportStep ERROR calling URL <" + page + ">");
			e.printStackTrace();
			logger.log(e);
		} catch (SecurityException e) {
			logger.log("AdvanceReporter->reportStep SECURITY ERROR calling URL <" + page + ">");
			e.printStackTrace();
			logger.log(e);
		} catch (JSONException e) {
			logger.log("AdvanceReporter->reportStep ERROR parsing JSON response <" + response + ">");
			e.printStackTrace();
			logger.log(e);
		}
		
		return ret;
	}

}
