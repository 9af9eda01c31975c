/*
 * Downloads a jar from a server into a temporary folder, loads a class from that jar through its
 * own class loader, and runs its start method with the program arguments. main reads the server
 * scheme, host, port and jar path from the arguments and builds a launcher from them. It then
 * prepares the temporary folder and reports the start to the server. After the download it creates
 * the loaded class through reflection, calls start, and reports either the returned result or an
 * error code. Every failure is logged, and most failures are also reported.
 */
package com.talraren.byweb.importer.launcher;

import com.belsaria.utilities.AdvanceReporter;
import com.belsaria.utilities.DownloadManager;
import com.belsaria.utilities.ErrorCode;
import com.belsaria.utilities.ImportLockException;
import com.belsaria.utilities.LogUtility;
import com.belsaria.utilities.ParameterListManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.SimpleDateFormat;
import java.util.Date;

/**Main class of this application, its duty is to download the Downloader.jar from the server,
 * instantiate the Downloader class from it and start the import.
 * 
 * With the report system messages are sent to the server to notify about the start of the import,
 * its end with the Downloader result, or the error code when loading or running the Downloader fails.
 *
 */
public class ApplicationLauncher 
{
	/**Holds the version of this import package
	 * 	
	 */
	private static final String version="0.5";
	/** String containing the  scheme for the URL
	 * 	
	 */		
	private String serverURLSchemeValue="https";
	/** String containing the  IP address of the server from which the Downloader.jar is downloaded
	 * 	
	 */	
	private String serverIPAddressValue="192.168.0.110";
	/** Port of the server
	 * 	
	 */	
	private int	serverPortValue=443;
	/** String containing the relative path to the Downloader.jar
	 * 	
	 */	
	private String downloaderJarRelativePathValue="/smartdomuspad/modules/talraren-byme/script/Downloader.jar";

	/**Temporary folder to write the jar files
	 * 	
	 */
	private String temporaryFolder;	
	/** Utility instance to manage logs
	 * 	
	 */	
	private LogUtility logger=new LogUtility("[ApplicationLauncher]");

	/**Main entry point: creates the launcher, downloads the Downloader.jar
	 * and calls the start method of the Downloader class loaded from it.
	 * 
	 * 
	 */
	public static void main(String[] params)
	{
		// The same counter is reused later to scan the loaded class's constructors.
		int i=0;

		for (i=0; i<params.length; i++) {
			System.out.println("Arguments["+i+"] -> "+params[i]);

		}

		// These parsed values replace all four field defaults in the constructor, so the defaults
		// only matter until construction ends.
		String urlScheme=ParameterListManager.getURLSchemeFromParams(params);
		String ipAddress=ParameterListManager.getIPAddressFromParams(params);
		int serverPort=ParameterListManager.getPortFromParams(params);
		String downloaderRelativePath=ParameterListManager.getDownloaderPathFromParams(params);

		URLClassLoader child=null;
		Class<?> downloaderClass=null;
		Method 	downloaderMethod=null;
		URL[] classLoaderURLs=null;
		Object downloader=null;
		Constructor downloaderConstructor=null;
		Constructor[] downloaderConstructors=null;
		String downloaderResult=null;
		SimpleDateFormat formatter=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Date tmpDate=null;
		URL startReportURL=null;



		// The constructor clears the log file, so it has to run before the first log line of this
		// run.
		ApplicationLauncher startApplication=new ApplicationLauncher(urlScheme, ipAddress, serverPort, downloaderRelativePath);


		tmpDate=new Date();
		startApplication.getSharedLogger().log("Import start at "+formatter.format(tmpDate));
		startApplication.getSharedLogger().log("Launcher version "+version);
		// This must run before any use of temporaryFolder, which stays null until it is set here.
		startApplication.getNewTemporaryFolderFromOS();
		// This is called before the first request to the server, which is the start report just
		// below.
		DownloadManager.setByWEBDefaultCertificationAuthority(startApplication.getSharedLogger());
		try {

			// The base URL holds only scheme, host and port; the start, end and error reports all
			// go to it.
			startReportURL=new URL((startApplication.serverURLSchemeValue+"://"+startApplication.serverIPAddressValue+":"+startApplication.serverPortValue));
			AdvanceReporter.reportStart(startReportURL);
			if (startApplication.downloadDownloaderJar(startApplication.temporaryFolder+"Downloader.jar")) {
				try {
					// The path is the same one the download wrote to, which works because
					// temporaryFolder already ends with a separator.
					classLoaderURLs=new URL[]{(new File(startApplication.temporaryFolder+"Downloader.jar")).toURI().toURL()};
					// With no parent given, URLClassLoader delegates to the system class loader,
					// so classes the launcher already has are resolved there first.
					child = new URLClassLoader(classLoaderURLs);
					downloaderClass=child.loadClass("com.talraren.byweb.downloader.Downloader");

					// Use the first declared constructor taking a single parameter (the temporary folder)
					downloaderConstructors=downloaderClass.getDeclaredConstructors();
					// If the class declares no constructors, this block is skipped and neither an
					// end report nor an error report is sent.
					if ((downloaderConstructors!=null)&&(downloaderConstructors.length>0)) {
						downloaderConstructor=null;
						for (i=0; i<downloaderConstructors.length; i++) {

							// Reflection returns constructors in no guaranteed order, so with
							// several one-parameter constructors the one chosen can vary.
							if (downloaderConstructors[i].getGenericParameterTypes().length==1) {

								downloaderConstructor=downloaderConstructors[i];
								break;
							}
						}
						if (downloaderConstructor!=null) {

							// setAccessible lets the chosen constructor be called even if it is
							// not public.
							downloaderConstructor.setAccessible(true);

							// The only argument is the temporary folder string; if the parameter
							// type does not accept it, IllegalArgumentException is raised and
							// reported as a method error.
							downloader=downloaderConstructor.newInstance(startApplication.temporaryFolder);

							// getMethod finds only a public start(String[]), including one that is
							// inherited.
							downloaderMethod= downloaderClass.getMethod("start", new Class[] {String[].class});
							// The arguments array is wrapped in Object[] so that it is passed as
							// one String[] argument and not spread over several parameters.
							downloaderResult=(String) downloaderMethod.invoke(downloader, new Object[]{params});
							AdvanceReporter.reportEnd(startReportURL, downloaderResult);
						}else
							throw new InstantiationException("no constructor with a single parameter");
					}



				}catch (IOException e) {
					// Class loading reads the jar lazily, so a jar that is unreadable or corrupt
					// is reported with the same code as a failed download.
					startApplication.getSharedLogger().log("ApplicationLauncher->main: ERROR reading the Downloader.jar from path <"+startApplication.temporaryFolder+"Downloader.jar>");
					e.printStackTrace();
					startApplication.getSharedLogger().log(e);
					AdvanceReporter.reportError(startReportURL, ErrorCode.ERROR_CODE_JAR_DOWNLOADFAILED);
				}catch (ClassNotFoundException e) {

					startApplication.getSharedLogger().log("ApplicationLauncher->main: ERROR Downloader class not found into jar file <"+startApplication.temporaryFolder+"Downloader.jar>");
					e.printStackTrace();
					startApplication.getSharedLogger().log(e);
					AdvanceReporter.reportError(startReportURL, ErrorCode.ERROR_CODE_JAR_CLASSNOTFOUND);

				}catch (NoSuchMethodException e) {
					startApplication.getSharedLogger().log("ApplicationLauncher->main: ERROR method not found in Downloader class from jar file <"+startApplication.temporaryFolder+"Downloader.jar>");
					e.printStackTrace();
					startApplication.getSharedLogger().log(e);
					AdvanceReporter.reportError(startReportURL, ErrorCode.ERROR_CODE_JAR_METHODNOTFOUND);

				}catch (SecurityException e) {
					// SecurityException, IllegalAccessException, IllegalArgumentException and
					// InvocationTargetException all map to the same method error code.
					startApplication.getSharedLogger().log("ApplicationLauncher->main: ERROR calling method in Downloader class from jar file <"+startApplication.temporaryFolder+"Downloader.jar>");
					e.printStackTrace();
					startApplication.getSharedLogger().log(e);
					AdvanceReporter.reportError(startReportURL, ErrorCode.ERROR_CODE_JAR_METHODERROR);

				}catch (IllegalAccessException e) {
					startApplication.getSharedLogger().log("ApplicationLauncher->main: ERROR calling method in Downloader class from jar file <"+startApplication.temporaryFolder+"Downloader.jar>");
					e.printStackTrace();
					startApplication.getSharedLogger().log(e);
					AdvanceReporter.reportError(startReportURL, ErrorCode.ERROR_CODE_JAR_METHODERROR);

				}catch (IllegalArgumentException e) {
					startApplication.getSharedLogger().log("ApplicationLauncher->main: ERROR calling method in Downloader class from jar file <"+startApplication.temporaryFolder+"Downloader.jar>");
					e.printStackTrace();
					startApplication.getSharedLogger().log(e);
					AdvanceReporter.reportError(startReportURL, ErrorCode.ERROR_CODE_JAR_METHODERROR);

				} catch (InvocationTargetException e) {
					// InvocationTargetException wraps any exception thrown from inside start
					// itself.
					startApplication.getSharedLogger().log("ApplicationLauncher->main: ERROR calling method in Downloader class from jar file <"+startApplication.temporaryFolder+"Downloader.jar>");
					e.printStackTrace();
					startApplication.getSharedLogger().log(e);
					AdvanceReporter.reportError(startReportURL, ErrorCode.ERROR_CODE_JAR_METHODERROR);
				}catch (InstantiationException e) {
					// This covers both an abstract class refused by newInstance and the explicit
					// throw when no one-parameter constructor exists.
					startApplication.getSharedLogger().log("ApplicationLauncher->main: ERROR creating a new instance of Downloader class from jar file <"+startApplication.temporaryFolder+"Downloader.jar>");
					e.printStackTrace();
					startApplication.getSharedLogger().log(e);
					AdvanceReporter.reportError(startReportURL, ErrorCode.ERROR_CODE_JAR_INSTANCEERROR);

				}catch (ImportLockException e) {
					// A lock stops the import, and here it is only logged; nothing is reported to
					// the server.
					startApplication.getSharedLogger().log("ApplicationLauncher->main: LOCK flag found! ABORTING THE JAVA IMPORT!");
					e.printStackTrace();
					startApplication.getSharedLogger().log(e);

				}
				finally {
					// Closing the loader after the end report or the error report releases the jar
					// file, whether the run succeeded or not.
					if(child!=null)	
						try
					{
						child.close();
					}catch (IOException e) {
						startApplication.getSharedLogger().log("ApplicationLauncher->main: ERROR closing child");
						e.printStackTrace();
						startApplication.getSharedLogger().log(e);
					}
				}
			}else
			{
				// The false result means the reason was already logged inside
				// downloadDownloaderJar; this branch only adds the path and the report.
				startApplication.getSharedLogger().log("ApplicationLauncher->main: ERROR downloading jar file <"+startApplication.temporaryFolder+"Downloader.jar>");
				AdvanceReporter.reportError(startReportURL, ErrorCode.ERROR_CODE_JAR_DOWNLOADFAILED);
			}

		} catch (ImportLockException e) {
			// This catches a lock raised outside the inner block, for example by the start report
			// or by the download-failure report.
			startApplication.getSharedLogger().log("ApplicationLauncher->main: LOCK flag found! ABORTING THE JAVA IMPORT!");
			e.printStackTrace();
			startApplication.getSharedLogger().log(e);

		}
		catch (MalformedURLException e) {
			// Without a valid base URL no report can be sent, so the failure is only logged.
			startApplication.getSharedLogger().log("ApplicationLauncher->main: start report URL not valid "+startApplication.serverURLSchemeValue+"://"+startApplication.serverIPAddressValue+":"+startApplication.serverPortValue);
			e.printStackTrace();
			startApplication.getSharedLogger().log(e);
		}

	}
	/** Constructor, initialize variables.
	 * 
	 * @param serverURLScheme {@link #serverURLSchemeValue}
	 * @param serverIPAddress {@link #serverIPAddressValue}
	 * @param serverPort {@link #serverPortValue}
	 * @param downloaderJarPath {@link #downloaderJarRelativePathValue}
	 */
	public ApplicationLauncher(String serverURLScheme, String serverIPAddress, int serverPort, String downloaderJarPath) {

		super();

		this.serverURLSchemeValue=serverURLScheme;
		this.serverIPAddressValue=serverIPAddress;
		this.serverPortValue=serverPort;
		this.downloaderJarRelativePathValue=downloaderJarPath;
		// Every construction empties the log file, so only the current run's messages remain in
		// it.
		logger.cleanLogFile();
	}

	/** Method to start downloading the Downloader.jar from the server.
	 * 
	 * @param destination String containing the full path to the file to write.
	 * @return false if the download fails, true otherwise
	 */
	public boolean downloadDownloaderJar(String destination)
	{
		URL fromURL=null;
		boolean ret=false;
		String errorMessage=null;


		try {
			fromURL=new URL(this.serverURLSchemeValue+"://"+this.serverIPAddressValue+":"+this.serverPortValue+this.downloaderJarRelativePathValue);
		} catch (MalformedURLException e) {
			logger.log("ApplicationLauncher->downloadDownloaderJar: ERROR opening connnection from URL with scheme:"+this.serverURLSchemeValue+" IP address:"+this.serverIPAddressValue+" port:"+this.serverPortValue+" relative path:"+this.downloaderJarRelativePathValue);
			e.printStackTrace();
			logger.log(e);
			return false;
		}

		try {
			// A null return means success; any other value is an error message, which is logged,
			// and the method then returns false.
			errorMessage=DownloadManager.downloadFileFromURL(fromURL, destination);


			if (errorMessage==null)
				ret=true;
			else
				logger.log(errorMessage);

		} catch (IOException e) {
			logger.log("ApplicationLauncher->downloadDownloaderJar: ERROR downloading the file from "+fromURL+" or writing it to destination "+destination);
			e.printStackTrace();
			logger.log(e);
			ret=false;
		}catch (NullPointerException e) {
			logger.log("ApplicationLauncher->downloadDownloaderJar: ERROR saving information: destination is null!");
			e.printStackTrace();
			logger.log(e);
			ret=false;
		}catch (SecurityException e) {
			logger.log("ApplicationLauncher->downloadDownloaderJar: ERROR saving information: security problem!");
			e.printStackTrace();
			logger.log(e);
			ret=false;
		}



		return ret;
	}
	/** Method to get a new temporary folder from the OS.
	 * {@link #temporaryFolder}
	 * 
	 */
	public void getNewTemporaryFolderFromOS() {

		// The folder name under java.io.tmpdir is fixed, so every run uses the same path.
		File tmpFolder=new File(System.getProperty("java.io.tmpdir"), "talrarenByWEBImporter");

		try {
			// The boolean results of delete and mkdir are not checked; only a SecurityException is
			// caught.
			if (tmpFolder.exists()) {
				tmpFolder.delete();
			}
			tmpFolder.mkdir();
		}catch (SecurityException e) {
			logger.log("ApplicationLauncher->getTemporaryFolderFromOS error creating temporary folder at <"+tmpFolder+">" );
			e.printStackTrace();
			logger.log(e);
		}


		// A trailing separator is added so callers can append file names; with tmpdir "/tmp" this
		// gives "/tmp/talrarenByWEBImporter/".
		temporaryFolder=tmpFolder.getPath()+System.getProperty("file.separator");

	}

	/** Method to get the logger
	 * 
	 * @return {@link #logger}
	 */
	public LogUtility getSharedLogger()
	{
		return logger;
	}


}
