/*
 * STAND-IN for the Downloader that the home-automation web server serves as Downloader.jar (not this
 * project's code). Built by the Maven build into target/www/.../script/Downloader.jar. It downloads
 * the project and database dump named in the start parameters into the launcher's temporary folder,
 * reports each step, and returns what it did as JSON.
 */
package com.talraren.byweb.downloader;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

import com.belsaria.utilities.AdvanceReporter;
import com.belsaria.utilities.DownloadManager;
import com.belsaria.utilities.ImportLockException;
import com.belsaria.utilities.LogUtility;
import com.belsaria.utilities.ParameterListManager;

public class Downloader {

	private final String temporaryFolder;
	private final LogUtility logger = new LogUtility("[Downloader]");

	public Downloader(String temporaryFolder) {
		this.temporaryFolder = temporaryFolder;
	}

	public String start(String[] params) {

		String server = ParameterListManager.getServerAddressFromParams(params);
		String[] paths = { ParameterListManager.getProjectPathFromParams(params), ParameterListManager.getDatabaseDumpPathFromParams(params) };
		JSONObject result = new JSONObject().put("files", new JSONArray()).put("errors", new JSONArray());

		try {
			for (int step = 1; step <= paths.length; step++) {
				if (paths[step - 1] != null) {
					download(new URL(server), paths[step - 1], step, step * 100 / (paths.length + 1), result);
				}
			}
		} catch (IOException e) {
			logger.log(e);
			result.getJSONArray("errors").put(e.toString());
		} catch (ImportLockException e) {
			logger.log(e);
			result.put("lock", true);
		}
		logger.log("Downloader->start: result " + result);
		return result.toString();
	}

	private void download(URL server, String path, int step, int percent, JSONObject result) throws IOException, ImportLockException {

		File destination = new File(temporaryFolder, path.substring(path.lastIndexOf('/') + 1));
		String error = DownloadManager.downloadFileFromURL(new URL(server + path), destination.getPath());

		logger.log("Downloader->download: " + path + " -> " + destination + (error == null ? "" : " " + error));
		if (error == null) {
			result.getJSONArray("files").put(new JSONObject().put("path", path).put("size", destination.length()));
		} else {
			result.getJSONArray("errors").put(error);
		}
		AdvanceReporter.reportStep(server, step, "download " + path, percent, error == null ? "downloaded" : "failed");
	}
}
