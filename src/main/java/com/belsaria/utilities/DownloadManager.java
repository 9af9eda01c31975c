/*
 * Performs the HTTP transfers of the utilities: saving a binary resource to a local file, and
 * sending form fields to a page to read back its text. callURL is what AdvanceReporter uses for
 * every report. It posts the field maps built from the name, type and value tags below as a
 * multipart body and returns the decoded text answer, or null. downloadFileFromURL reports
 * problems as a returned message, while I/O failures still propagate.
 * setByWEBDefaultCertificationAuthority wraps SSLManager and absorbs its checked exceptions so
 * callers can go on.
 */
package com.belsaria.utilities;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;

public class DownloadManager {
	
	/**
	 * Keys that every parameter map passed to callURL must hold: the form field name, its content
	 * type, and the value whose toString is sent.
	 */
	public static final String parameterNameTag = "name";
	public static final String parameterContentTypeTag = "type";
	public static final String parameterValueTag = "value";
	
	/**
	 * Returns null on success and also when source is null; otherwise returns a message saying why
	 * nothing was written.
	 */
	public static String downloadFileFromURL(URL source, String destination) throws IOException, NullPointerException, SecurityException {
		
		String ret = null;
		URLConnection sourceConnection = null;
		String contentType = "";
		int contentLength = 0;
		InputStream raw = null;
		BufferedInputStream in = null;
		byte[] data = null;
		int bytesRead = 0;
		int offset = 0;
		File outFile = null;
		FileOutputStream out = null;

		if(source != null) {
			sourceConnection = source.openConnection();
			contentType = sourceConnection.getContentType();
			contentLength = sourceConnection.getContentLength();
			// Responses with no content type, a text type or an unknown length (-1) are refused,
			// so only sized binary bodies are read; a length of 0 passes and yields an empty file.
			if(contentType == null || contentType.startsWith("text/") || contentLength == -1) {
				ret = "DownloadManager->downloadFileFromURL: ERROR the file <" + source + "> is not binary or is empty! Content Type:" + contentType + " Content Length:" + contentLength;
			} else {
				raw = sourceConnection.getInputStream();
				in = new BufferedInputStream(raw);
				data = new byte[contentLength];
				offset = 0;
				bytesRead = 0;
				try {
					// read may return fewer bytes than asked, so the loop keeps filling the buffer
					// at offset until contentLength bytes arrive or the stream ends early.
					while (offset < contentLength) {
						bytesRead = in.read(data, offset, data.length - offset);
						if (bytesRead == -1)
							break;
						offset += bytesRead;
					}
				} finally {
					in.close();
				}
				
				// An early end leaves offset short, for example 800 of 1000 bytes, and the
				// destination file is then not touched.
				if (offset != contentLength) {
					ret = "DownloadManager->downloadFileFromURL: ERROR received " + offset + " bytes, but expecting " + contentLength;
				} else {
					// create the output file
					outFile = new File(destination);
					// An existing file is deleted first so that createNewFile can succeed.
					if (outFile.exists()) {
						ret = "DownloadManager->downloadFileFromURL: file in " + destination + " already exists, deleting";
						outFile.delete();
					}
					if(outFile.createNewFile()) {
						ret = "DownloadManager->downloadFileFromURL: creating new file in " + destination;
					} else {
						ret = "DownloadManager->downloadFileFromURL: ERROR creating new file in " + destination;
					}
					// write data in output file
					out = new FileOutputStream(destination);
					try {
						out.write(data);
						out.flush();
					} finally {
						out.close();
					}
					
					// The messages set while preparing the file are discarded, so a completed
					// write always returns null even if createNewFile returned false.
					ret = null;
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Sends params as a multipart POST when the list is non-empty, otherwise opens the URL without
	 * a body. Returns the response text decoded as UTF-8, or null when source is null or the
	 * content type is neither text nor JSON.
	 */
	public static String callURL(URL source, ArrayList<HashMap<String,Object>> params) throws IOException, NullPointerException, SecurityException {
		
		String ret = null;
		ByteArrayOutputStream body = null;
		URLConnection sourceConnection = null;
		String contentType = "";
		InputStream raw = null;
		BufferedInputStream in = null;
		byte[] data = null;
		int bytesRead = 0;
	    
		String CRLF = "\r\n"; // Line separator required by multipart/form-data.
		String boundary = Long.toHexString(System.currentTimeMillis()); // Boundary built from the current time.
		OutputStream output = null;
		PrintWriter writer = null;
		Charset charset = Charset.forName("UTF-8");
		String key = null;
		Object value = null;
		String type = null;
		int i = 0;
		
		if(source != null) {
			// open the connection to the URL
			sourceConnection = source.openConnection();
			// set the POST parameters
			if(params != null && params.size() > 0) {
				sourceConnection.setDoOutput(true); // This sets request method to POST.
				sourceConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				output = sourceConnection.getOutputStream();
				// The writer wraps the connection's output stream, so closing it in the finally
				// block also closes the request body before the response is read below.
				writer = new PrintWriter(new OutputStreamWriter(output, charset), true);
				try {
					// iterate over the parameters to add them to the POST body
					for(i=0; i<params.size(); i++) {
						key = (String)params.get(i).get(parameterNameTag);
						value = params.get(i).get(parameterValueTag);
						type = (String)params.get(i).get(parameterContentTypeTag);
						
						writer.append("--" + boundary).append(CRLF);
					    writer.append("Content-Disposition: form-data; name=\"" + key + "\"").append(CRLF);
				        writer.append("Content-Type: " + type + "; charset=" + charset).append(CRLF);
				        writer.append(CRLF);
				        // A null value throws NullPointerException here; the writer is still closed. The explicit
				        // flush is needed because PrintWriter autoflush only acts on println.
				        writer.append(value.toString()).append(CRLF).flush();
					}

					// The closing delimiter is the boundary followed by two dashes, which
					// multipart/form-data requires to mark the end of the last part.
					writer.append("--" + boundary + "--").append(CRLF); // End of multipart/form-data.
				} finally {
					writer.close();
				}

			}
			
			// get the content type
			contentType = sourceConnection.getContentType();
			
			// Asking for the content type just above makes the connection send the request and
			// read the response headers; a body of any other type is never read.
			if(contentType != null && (contentType.startsWith("text/") || contentType.startsWith("application/json"))) {
				raw = sourceConnection.getInputStream();
				in = new BufferedInputStream(raw);
				data = new byte[1024];
				bytesRead = 0;
				body = new ByteArrayOutputStream();
				try {
					bytesRead = in.read(data, 0, data.length);
					while(bytesRead != -1) {
						// The bytes are decoded once at the end, so a character split between reads stays whole.
						body.write(data, 0, bytesRead);
						bytesRead = in.read(data, 0, data.length);
					}
				} finally {
					in.close();
				}
				ret = body.toString(StandardCharsets.UTF_8);
			}
		}
		
		return ret;
	}
	
	/**
	 * Each of the five checked failures from SSLManager is logged when customLogger is non-null
	 * and always printed, then ignored. Nothing is rethrown, so the caller cannot tell whether the
	 * authorities were installed.
	 */
	public static void setByWEBDefaultCertificationAuthority(LogUtility customLogger) {
		
		try {
			SSLManager.loadAndSetCustomCertificateAuthorities();
		} catch (KeyManagementException e) {
			if(customLogger != null) {
				customLogger.log("DownloadManagersetByWEBDefaultCertificationAuthority->: ERROR installing custom certification authority certificate");
				customLogger.log(e);
			}
			e.printStackTrace();
		} catch (CertificateException e) {
			if(customLogger != null) {
				customLogger.log("DownloadManagersetByWEBDefaultCertificationAuthority: ERROR installing custom certification authority certificate");
				customLogger.log(e);
			}
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			if(customLogger != null) {
				customLogger.log("DownloadManagersetByWEBDefaultCertificationAuthority: ERROR installing custom certification authority certificate");
				customLogger.log(e);
			}
			e.printStackTrace();
		} catch (KeyStoreException e) {
			if(customLogger != null) {
				customLogger.log("DownloadManagersetByWEBDefaultCertificationAuthority: ERROR installing custom certification authority certificate");
				customLogger.log(e);
			}
			e.printStackTrace();
		} catch (IOException e) {
			if(customLogger != null) {
				customLogger.log("DownloadManagersetByWEBDefaultCertificationAuthority: ERROR installing custom certification authority certificate");
				customLogger.log(e);
			}
			e.printStackTrace();
		}
	}
}
