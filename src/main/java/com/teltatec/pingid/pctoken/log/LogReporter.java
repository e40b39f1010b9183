/*
 * Gathers the rolling log files of the logback appender named "FILE" into a zip next to the active
 * log, uploads the zip on a background thread, and reports the result through an Executor
 * callback. A random nine-digit support ID made at construction becomes the last part of the
 * uploaded file name. After a successful upload that asked for deletion, the ID is saved to
 * preferences and the log files are removed. The rolling policy's active file name and its
 * min..max index window decide which files are zipped and which are removed.
 */
package com.teltatec.pingid.pctoken.log;

import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;

import com.alveria.communication.beans.UploadLogFileRequest;
import com.teltatec.pingid.DataCenter;
import com.teltatec.pingid.communication.CommunicationManager;
import com.teltatec.pingid.communication.NetworkException;
import com.teltatec.pingid.communication.apache.ApacheCommunicationClient;
import com.teltatec.pingid.pctoken.PcTokenSingleton;
import com.teltatec.pingid.pctoken.controllers.events.SupportIdGenerationEvent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogReporter {

	private static final Logger logger = LoggerFactory.getLogger(LogReporter.class);

	private static final String LOG_FILE_NAME = "desktop.log";
	/**
	 * Filled with the activation code, device model, fingerprint, a timestamp and the support ID,
	 * in that order.
	 */
	private static final String SERVER_ZIP_FILENAME = "pc_%s_%s_%s_%s_%s.zip";
	private static final String UNKNOWN = "na";
	private static final int OUTPUT_BUFFER_SIZE = 1024;
	/**
	 * Static, so it is shared by every instance: each new LogReporter overwrites the ID that
	 * earlier ones made.
	 */
	private static String supportId;

	/**
	 * nextInt(1000000000) gives 0..999,999,999 and %09d pads it to exactly nine digits, so 42
	 * becomes "000000042".
	 */
	public LogReporter() {
		SecureRandom random = new SecureRandom();
    	supportId = String.format("%09d", random.nextInt(1000000000) );
		logger.info("generating a new SupportID = {} for customer support", supportId);
	}

    /**
     * The casts require the root logger to be a logback classic logger whose "FILE" appender is a
     * RollingFileAppender with a FixedWindowRollingPolicy. Any other setup fails with a
     * ClassCastException or a NullPointerException.
     */
    public static String getLogFileName() {
        FixedWindowRollingPolicy policy = (FixedWindowRollingPolicy) ((RollingFileAppender) ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).getAppender("FILE")).getRollingPolicy();
        return policy.getActiveFileName();
    }

	public static boolean isLogFileAvailable() {
        String fullLocalPath = getLogFileName();
		File log_file = new File(fullLocalPath);
		return log_file.exists();
	}

	public enum SendStatus {
		FILE_NOT_EXISTS,
		SENT,
		FAILED,
		NO_NETWORK,
		DEVICE_UNPAIRED
	}

	/**
	 * The second argument receives the export file name built for the upload, not the support ID
	 * field. It is null when nothing was uploaded.
	 */
	public interface Executor {
		void execute(SendStatus status, String supportId);
	}

	/**
	 * Returns at once. All of the work, including the executor callback, runs on a new thread and
	 * not on the caller's thread.
	 */
	public void sendLogToServer(final DataCenter dataCenter, final String activationCode, final boolean deleteLogsAfterUpload, final Executor executor) {
		new Thread(new Runnable() {
			@Override
			public void run() {
                String fullLocalPath = getLogFileName();
				String path;
				String fileName;
				String zipFileName;

				// The status starts as FAILED, so a failed zip or a null server response ends as
				// FAILED.
				SendStatus status = SendStatus.FAILED;
				String exportFileName = null;

				boolean zipped = false;

				File log_file = new File(fullLocalPath);
				if(log_file.exists()) {
					// Keeps everything up to and including the last separator, so
					// "/logs/desktop.log" gives "/logs/". With no separator, -1 + 1 gives an empty
					// path, and the zip is written to the working directory.
					int indexOfSlash  = fullLocalPath.lastIndexOf(File.separator);
					path = fullLocalPath.substring(0,indexOfSlash+1);
					fileName = LOG_FILE_NAME;
					zipFileName = LOG_FILE_NAME + ".zip";
					try {
						CommunicationManager communicationManager = new CommunicationManager(PcTokenSingleton.INSTANCE.getDeviceHelper(),
                                PcTokenSingleton.INSTANCE.getPreferenceManager(),
                                PcTokenSingleton.INSTANCE.getConfiguration(),
								new ApacheCommunicationClient()
						);
						communicationManager.setDataCenter(dataCenter);
						zipped = zip(path, fileName, zipFileName);
						logger.info("ZIP Log file created " + zipped);
						if (zipped) {
							UploadLogFileRequest request = new UploadLogFileRequest();
							request.setLocalLogFileName(path + zipFileName);
							exportFileName = buildFileNameByFormat(activationCode);
							request.setExportFileName(exportFileName);
							String responseStatus = communicationManager.uploadLogFile(request);
							if (responseStatus != null) {
								try {
									int response = Integer.valueOf(responseStatus);

									// The server reply is parsed as a number: 0 means sent, -21
									// means the device is unpaired, and any other number or
									// unparsable text means failed.
									switch (response) {
										case 0:
											status = SendStatus.SENT;
											break;

										case -21:
											status = SendStatus.DEVICE_UNPAIRED;
											break;

										default:
											status = SendStatus.FAILED;
									}
								}
								catch (NumberFormatException e) {
									logger.error("Wrong format of response from server", e);
									status = SendStatus.FAILED;
								}
							}
						}
					} catch (NetworkException e) {
						status = SendStatus.NO_NETWORK;
					}
					// Only a confirmed upload with deletion requested saves the support ID and
					// wipes the logs, so logs are never lost after a failed send.
					if (SendStatus.SENT == status && deleteLogsAfterUpload) {
					    updateSupportId();
						clearLogFiles();
					}
					// The temporary zip is removed after every attempt, whatever the upload
					// result. Deletion is tried three ways: File.delete, then Files.delete (which
					// throws a reason that is logged), and finally a request to delete the file
					// when the JVM exits.
					if (zipped) {
						File zippedFile = new File(path + zipFileName);
						boolean zipDeleted = zippedFile.delete();
						if (zipDeleted)
							logger.info("ZIP Log file deleted after sending to server");
						else {
							logger.info("ZIP Log file did not delete after sending to server");
							try {
								logger.info("Second try to delere the ZIP Log file");
								Files.delete(FileSystems.getDefault().getPath(path, zipFileName));
							} catch (Throwable t) {
								logger.error("ZIP Log file did not delete" , t);
								logger.info("Third try to delere the ZIP Log file on exit");
								zippedFile.deleteOnExit();
							}
						}
					}
				} else {
					// No zip, upload or cleanup happens here, and the export name stays null.
					status =SendStatus.FILE_NOT_EXISTS;
				}
				// Called once the run completes normally. A runtime exception thrown earlier on
				// this thread would skip it.
				executor.execute(status, exportFileName);
			}
		}).start();
	}

	private FixedWindowRollingPolicy getFixedWindowRollingPolicy() {
		return (FixedWindowRollingPolicy) ((RollingFileAppender) ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).getAppender("FILE")).getRollingPolicy();
	}

	private void rollLogFile() {
		getFixedWindowRollingPolicy().rollover();
	}

	/**
	 * Stops the appender and its rolling policy before deleting, so no file is being written while
	 * it is removed. It then deletes the active file and every indexed file from min to max. With
	 * the pattern "desktop.%i.log" and a window of 1..3, that is desktop.1.log to desktop.3.log.
	 */
	public void clearLogFiles() {
		RollingFileAppender logFileAppender = (RollingFileAppender) ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).getAppender("FILE");
		FixedWindowRollingPolicy rollingPolicy = (FixedWindowRollingPolicy)logFileAppender.getRollingPolicy();

		logFileAppender.stop();
		rollingPolicy.stop();

		removeFile(rollingPolicy.getActiveFileName());

		for(int i = rollingPolicy.getMinIndex(); i <= rollingPolicy.getMaxIndex(); i++) {
			removeFile(rollingPolicy.getFileNamePattern().replace("%i", Integer.toString(i)));
		}

		// Stopping the appender also stopped its triggering policy; the appender does not start
		// again until that policy runs.
		logFileAppender.getTriggeringPolicy().start();
		// The appender starts again before the rolling policy, and after the triggering policy, as
		// the comment above requires.
		logFileAppender.start();
		rollingPolicy.start();
	}

	/**
	 * Saves the current support ID, then reads it back. The "supportId_generated" event is sent
	 * only when the stored value matches, and a mismatch or a null is only logged.
	 */
	public void updateSupportId() {
		PcTokenSingleton.INSTANCE.getPreferenceManager().setSupportID(supportId);
		String otherSavedId= PcTokenSingleton.INSTANCE.getPreferenceManager().getSupportID();
		if (otherSavedId != null && otherSavedId.equals(supportId)) {
			PcTokenSingleton.INSTANCE.getDeviceHelper().sendMessage(new SupportIdGenerationEvent());
		}
		else {
            logger.error("was unable to update support id {}", supportId);
        }
	}

	/**
	 * A model of "My PC" becomes "My-PC", and a null part is written as "na". The timestamp has
	 * twelve digits, two each for year, month, day, hour, minute and second, so the result looks
	 * like "pc_ABC_My-PC_na_<12 digits>_<9-digit ID>".
	 */
	private String buildFileNameByFormat(String activationCode) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss", Locale.US);
        String device = PcTokenSingleton.INSTANCE.getDeviceHelper().getModel();
        if (device != null) {
            device = device.replace(" ", "-");
        }
		String fingerprint = PcTokenSingleton.INSTANCE.getPreferenceManager().getDeviceFingerPrint();
		String currentTimeStamp = dateFormat.format(new Date());
		return String.format(SERVER_ZIP_FILENAME,
				(activationCode != null) ? activationCode : UNKNOWN,
				(device != null) ? device : UNKNOWN,
				(fingerprint != null) ? fingerprint : UNKNOWN,
				currentTimeStamp,
				(getServiceId() != null) ? getServiceId() : UNKNOWN);

	}

	/**
	 * Returns true only if every entry was written and the archive closed without an IOException.
	 * Closing out finishes the archive and also closes dest.
	 */
	private boolean zip(String path, String fileName, String zipFileName) {
		FileOutputStream dest = null;
		ZipOutputStream out = null;
		boolean result = false;
		String logFileName = path + zipFileName;
		try {
			logger.info(String.format("Prepare to zip. path %s fileName: %s zip: %s fullLogFileName: %s", path, fileName, zipFileName, logFileName ));
			dest = new FileOutputStream(logFileName);
			out = new ZipOutputStream(new BufferedOutputStream(dest));
			FixedWindowRollingPolicy rollingPolicy = getFixedWindowRollingPolicy();
			// The active log is stored under the fixed entry name passed in, whatever its file
			// name on disk. Files that do not exist are skipped without an error.
			addZipEntry("", rollingPolicy.getActiveFileName(), fileName, out);
			for(int i = rollingPolicy.getMinIndex(); i <= rollingPolicy.getMaxIndex(); i++) {
				String logFileIndx = rollingPolicy.getFileNamePattern().replace("%i", Integer.toString(i));
				// Archive entries are named "<i>_<name without its last extension>", so
				// "desktop.1.log" becomes "1_desktop.1". The pattern must contain a dot, or
				// substring throws. The pattern names the file as rollover writes it and as
				// removal deletes it, so no prefix is added.
				addZipEntry("", logFileIndx, String.format(Locale.US, "%d_%s", i, logFileIndx.substring(0, logFileIndx.lastIndexOf("."))), out);
			}
			out.closeEntry();
			// Closing writes the archive's central directory; a failure there fails the zip.
			out.close();

			result = true;
		} catch (FileNotFoundException fnf) {
			logger.error("Can not find file " + logFileName);
		} catch (IOException ioex) {
			logger.error("Can not zip file " + logFileName + " Reason: " + ioex.getMessage());
		} finally {
			// Runs on both success and failure. closeStream ignores null, so this is harmless when
			// the archive stream was never created.
			closeStream(out);
		}
		return result;
	}

	/**
	 * Copies the file in 1024-byte chunks into a new entry and leaves that entry open. The
	 * caller's next putNextEntry, or its closeEntry, closes it. Only the input stream is closed
	 * here, and the zip stream stays with the caller.
	 */
	private void addZipEntry(String path, String logFileName, String zipEntryName, ZipOutputStream zipOut) throws IOException {
		File logFile = new File(path + logFileName);
		if(logFile.exists()) {
			BufferedInputStream origin = null;
			zipOut.putNextEntry(new ZipEntry(zipEntryName));
			byte data[] = new byte[OUTPUT_BUFFER_SIZE];

			try {
				FileInputStream inputStream = new FileInputStream(path + logFileName);
				origin = new BufferedInputStream(inputStream, OUTPUT_BUFFER_SIZE);
				int count;
				// read returns -1 only at end of file. A zero count writes nothing and the loop
				// goes on.
				while ((count = origin.read(data)) >= 0) {
					zipOut.write(data, 0, count);
				}
				logger.info("Add new ZipEntry. logFileName: " + logFileName + " zipEntryName: " + zipEntryName);
			} finally {
				closeStream(origin);
			}
		}
	}

	public static boolean removeFile(String path) {
		File file = new File(path);
		return file.delete();
	}

	/**
	 * Accepts null and logs an IOException instead of throwing it, so callers can use it from
	 * finally blocks.
	 */
	public static void closeStream(Closeable stream) {
		try {
			if (stream != null)
				stream.close();
		} catch (IOException ioex) {
			logger.error("Can not close input stream", ioex);
		}
	}

	/**
	 * Returns the static support ID that the most recently constructed instance set.
	 */
	public String getServiceId() {
		return supportId;
	}
}
