/*
 * Runs on its own thread to download the package named by the version item into the temp folder,
 * then waits for the user to accept or decline before installing it. The wait is a handshake over
 * lock, updateAccepted and updateAnswered: run blocks on the lock and onInstallAndRelaunchEvent,
 * called on another thread, records the answer and wakes it. If accepted, the file's size and
 * SHA-256 hash are checked. macOS then runs a privileged install script that backs up the current
 * app bundle and restores it if the installer fails. Windows launches the downloaded file.
 * Progress, completion, cancellation and errors are reported to the listener, which is dropped
 * when run ends.
 */
package com.teltatec.pingid.update;

import com.google.common.eventbus.Subscribe;
import com.google.common.io.Files;
import com.teltatec.pingid.communication.CommunicationManager;
import com.teltatec.pingid.pctoken.PcTokenDeviceHelper;
import com.teltatec.pingid.pctoken.PcTokenSingleton;
import com.teltatec.pingid.pctoken.controllers.ControllerHelper;
import com.teltatec.pingid.pctoken.controllers.events.InstallAndRelaunchEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class used to download and update the application.
 */
public class Updater extends Thread {
	/** The Constant logger. */
	private static final Logger logger = LoggerFactory.getLogger(Updater.class);

	/** The Constant DEFAULT_BUFFER_SIZE. */
	public static final int DEFAULT_BUFFER_SIZE = 32 * 1024;

	/** The tmp folder. */
	private final String tmpFolder;

	/** The version item. */
	private final VersionItem versionItem;

	/** The log folder. */
	private final String logFolder;

	/** The unpdate listener. */
	private UpdateListener unpdateListener;

	/** The lock. */
	private final Object lock = new Object();

	/** The update accepted. */
	private boolean updateAccepted = false;

	/** Whether the user has answered, so a notify sent before the wait is not lost. */
	private boolean updateAnswered = false;

	/**
	 * The listener interface for receiving download and update events.
	 */
	public interface UpdateListener {

		boolean isStopped();

		/**
		 * On start downloading.
		 */
		void onStartDownloading();

		/**
		 * On downloading.
		 *
		 * @param downloadedBytes
		 *            the downloaded bytes
		 * @param totalBytes
		 *            the total bytes
		 */
		void onDownloading(long downloadedBytes, long totalBytes);

		/**
		 * On downloaded.
		 */
		void onDownloaded();

		/**
		 * On updated.
		 */
		void onUpdated();

		/**
		 * On canceled.
		 */
		void onCanceled();

		/**
		 * On error.
		 */
		void onError();
	}

	/**
	 * Instantiates a new updater.
	 *
	 * @param tmpFolder
	 *            the tmp folder
	 * @param versionItem
	 *            the version item
	 * @param logFolder
	 *            the log folder
	 * @param unpdateListener
	 *            the update listener
	 */
	public Updater(final String tmpFolder, final VersionItem versionItem, final String logFolder, final UpdateListener unpdateListener) {
		super("updater");
		this.tmpFolder = tmpFolder;
		this.versionItem = versionItem;
		this.logFolder = logFolder;
		this.unpdateListener = unpdateListener;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		// Any Throwable from download handling, validation or the install steps ends up in the
		// outer catch and becomes a single onError callback.
		try {
			if (tmpFolder == null) {
				logger.error("Update FAILED. tmp folder is null");
				if (unpdateListener != null) {
					unpdateListener.onError();
				}
			} else {
				final File tmpDir = new File(tmpFolder);
				// Returns null both when the download failed, which already reported onError, and
				// when the listener stopped it, which reports nothing; in either case run ends
				// without asking the user.
				final File file = download(versionItem.getUrl(), tmpDir, unpdateListener);

				final String OS = System.getProperty("os.name");

				if (file != null && file.exists()) {
					try {
						// Registering with the device helper lets onInstallAndRelaunchEvent be
						// delivered; the finally block unregisters again whether the wait ends
						// normally or throws.
						PcTokenSingleton.INSTANCE.getDeviceHelper().register(this);
						logger.info("Wait a users permission");
						synchronized (lock) {
							// The loop rechecks updateAnswered, so an answer given before the wait
							// begins, or a spurious wakeup, is still handled.
							while (!updateAnswered) {
								lock.wait();
							}
						}
					} catch (final Throwable e) {
						logger.info("Wait permission FAILED", e);
					} finally {
						PcTokenSingleton.INSTANCE.getDeviceHelper().unregister(this);
					}
					// If the wait was interrupted before any answer, updateAccepted is still false
					// and the update is treated as cancelled.
					if (updateAccepted) {
						// A size or hash mismatch throws here, before anything is installed, and
						// is reported through the outer catch as an error.
						validateDownloadedFile(file, new FileDescription(versionItem.getLength(), versionItem.getHash()));
						if (PcTokenDeviceHelper.isMac(OS)) {
							logger.info("Start Updating");
							final String format = "yyyyMMdd";
							final SimpleDateFormat sdf = new SimpleDateFormat(format);
							// The installer log goes into the log folder, named after the target
							// version plus a yyyyMMdd stamp of the current day.
							final String outPath = String.format("%s/update_to_%s_%s.log", logFolder, versionItem.getVersion(), sdf.format(new Date()));
							final String newLine = System.lineSeparator();

							final String appName = String.format("%s.app", ControllerHelper.getApplicationName());

							final StringBuilder scriptTextBuilder = new StringBuilder();
							// The script first clears any old backup in the temp folder, copies
							// the installed bundle there and removes it from /Applications. It
							// then runs the installer with its output sent to the log. On a
							// non-zero installer status the backup is moved back and the script
							// exits with 1; otherwise the backup is deleted.
							scriptTextBuilder.append("sudo rm -rf ").append(tmpDir.getAbsoluteFile()).append("/").append(appName).append(newLine);
							scriptTextBuilder.append("cp -r /Applications/").append(appName).append(" ").append(tmpDir.getAbsoluteFile()).append("/").append(newLine);
							scriptTextBuilder.append("rm -rf /Applications/").append(appName).append(newLine);
							scriptTextBuilder.append(String.format("installer -dumplog -verboseR -pkg %s -target / > %s", file.getAbsolutePath(), outPath)).append(newLine);
							scriptTextBuilder.append("if [ $? -ne 0 ] ; then").append(newLine);
							scriptTextBuilder.append("echo Revert To Prev Version >> ").append(outPath).append(" ; ").append(newLine);
							scriptTextBuilder.append("mv -f ").append(tmpDir.getAbsoluteFile()).append("/").append(appName).append(" /Applications/;").append(newLine);
							scriptTextBuilder.append("exit 1").append(newLine);
							scriptTextBuilder.append("else rm -rf ").append(tmpDir.getAbsoluteFile()).append("/").append(appName).append(";").append(newLine);
							scriptTextBuilder.append("fi").append(newLine);

							// Wrapping the script in an AppleScript shell command with
							// administrator privileges shows the system password prompt; declining
							// it, or a failed install, gives a non-zero osascript exit code.
							final String scriptText = String.format("do shell script \"%s\" with administrator privileges", scriptTextBuilder.toString());
							final ProcessBuilder pb = new ProcessBuilder("osascript", "-e", scriptText);
							final Process p = pb.start();
							p.waitFor();
							final int exitCode = p.exitValue();
							// A non-zero exit code is turned into a Throwable so the outer catch
							// reports onError instead of onUpdated.
							if (exitCode != 0) {
								throw new Throwable("Update not finished. Access denied.");
							}
						} else if (PcTokenDeviceHelper.isWindows(OS)) {
							// On Windows the downloaded file is started as a process and not
							// waited for, so onUpdated is reported once it is launched. On any
							// other OS neither branch runs and onUpdated is still reported.
							final String command = String.format("%s", file.getAbsolutePath());
							Runtime.getRuntime().exec(command);
						}
						if (unpdateListener != null) {
							unpdateListener.onUpdated();
						}
					} else {
						logger.info("Update Canceled");
						if (unpdateListener != null) {
							unpdateListener.onCanceled();
						}
					}
				}
			}
		} catch (final Throwable e) {
			logger.error("Update FAILED", e);
			if (unpdateListener != null) {
				unpdateListener.onError();
			}
		} finally {
			// Clearing the listener in finally stops this thread from sending it any more
			// callbacks once run is over.
			unpdateListener = null;
		}
	}

	/**
	 * On install and relaunch event.
	 *
	 * @param installAndRelaunchEvent
	 *            the install and relaunch event
	 */
	@Subscribe
	public void onInstallAndRelaunchEvent(final InstallAndRelaunchEvent installAndRelaunchEvent) {
		// Both fields are set under the lock that run waits on, and notify wakes the updater
		// thread blocked in lock.wait.
		synchronized (lock) {
			updateAccepted = installAndRelaunchEvent.isAccept();
			updateAnswered = true;
			lock.notify();
		}
	}

	/**
	 * Download.
	 *
	 * @param file
	 *            the file
	 * @param tmpDir
	 *            the tmp dir
	 * @param progressValue
	 *            the progress event
	 * @return the file
	 */
	public static File download(final String file, final File tmpDir, final UpdateListener progressValue) {
		// Stays null unless the whole transfer completes and the file is copied to its final name.
		File result = null;
		FileChannel oc = null;
		ReadableByteChannel rbc = null;
		FileOutputStream fos = null;
		URLConnection urlConnection = null;

		File workingFile = null;

		try {
			if (progressValue != null) {
				progressValue.onStartDownloading();
			}
			logger.info(String.format("Downloading file from '%s' to folder '%s'", file, tmpDir.toString()));
			final URL url = new URL(file);
			// The final file name is the text after the last '/' of the URL, e.g. "a/b/Setup.pkg"
			// gives "Setup.pkg".
			final String fileName = file.substring(file.lastIndexOf('/') + 1, file.length());

			// Bytes are first written to a uniquely named ".part" file, and the target name is
			// only written after the whole transfer has ended.
			workingFile = File.createTempFile("PingID-", ".part", tmpDir);

			urlConnection = url.openConnection();

			// The content length is -1 when the server does not send it, which turns sendEvent
			// off, so neither progress events nor onDownloaded are sent.
			final long fileSize = urlConnection.getContentLengthLong();

			rbc = Channels.newChannel(url.openStream());
			fos = new FileOutputStream(workingFile);
			oc = fos.getChannel();
			long totalByteTransfer = 0;
			long nextTranserBytes = 0;

			final boolean sendEvent = progressValue != null && fileSize > 0;

			if (sendEvent) {
				progressValue.onDownloading(totalByteTransfer, fileSize);
			}

			do {
				// The stop flag is polled before each chunk. A stop returns null with no cancel or
				// error callback, while the finally block still closes the streams.
				if (progressValue != null && progressValue.isStopped()) {
					logger.info("The downloading process is stopped");
					return result;
				} else {
					// Each call writes at most 32 KiB at the current end of the file, and the loop
					// ends on the first call that moves zero bytes. For 100000 bytes the totals
					// are 32768, 65536, 98304 and 100000, then a zero-byte call ends the loop.
					nextTranserBytes = oc.transferFrom(rbc, totalByteTransfer, DEFAULT_BUFFER_SIZE);
					totalByteTransfer += nextTranserBytes;
					if (sendEvent) {
						progressValue.onDownloading(totalByteTransfer, fileSize);
					}
				}
			} while (nextTranserBytes > 0);
			logger.info("File downloaded successfully");
			final File target = new File(tmpDir, fileName);
			Files.copy(workingFile, target);
			result = target;

			if (sendEvent) {
				progressValue.onDownloaded();
			}
		} catch (final Throwable e) {
			logger.error(String.format("Downloading file FAILED. from '%s' to folder '%s'", file, tmpDir.toString()), e);
			if (progressValue != null) {
				progressValue.onError();
			}
		} finally {
			if (urlConnection != null) {
				try {
					urlConnection.getInputStream().close();
				} catch (IOException e) {
					logger.error("Closing URL connection FAILED ", e);
				}
			}

			CommunicationManager.closeStream(fos);
			CommunicationManager.closeStream(rbc);

			if (workingFile != null) {
				// The ".part" file is not deleted now; it is only scheduled for removal when the
				// JVM exits.
				workingFile.deleteOnExit();
			}
		}

		return result;
	}

	public static void validateDownloadedFile(final File file, final FileDescription description) throws Exception {
		// A zero or negative expected length turns the size check off, and a null hash turns off
		// the hash check.
		if (description.getLength() > 0 && file.length() != description.getLength()) {
			throw new Exception(String.format("Downloaded file has wrong size! Expected: %d -- Actual: %d", description.getLength(), file.length()));
		}

		if (description.getHash() != null) {
			MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
			sha256.reset();

			byte[] buffer = new byte[2048];

			try (FileInputStream is = new FileInputStream(file);) {
				int len;
				while ((len = is.read(buffer)) != -1) {
					sha256.update(buffer, 0, len);
				}
			}

			byte[] calculatedDigest = sha256.digest();
			String calculatedHash = toHex(calculatedDigest);

			// The comparison ignores case, so an upper-case expected hash matches the lower-case
			// hex from toHex.
			if (!description.getHash().equalsIgnoreCase(calculatedHash)) {
				throw new Exception(String.format("Downloaded file has wrong hash! Expected: %s -- Actual: %s", description.getHash(), calculatedHash));
			}
		}
	}

	/**
	 * Adding 0x100 forces three hex digits and dropping the first keeps two with a leading zero:
	 * byte 0x0a gives 266, then "10a", then "0a"; byte -1 gives 255, then 511, then "1ff", then
	 * "ff".
	 */
	private static String toHex(byte[] resultBytes) {
		StringBuilder strBuilder = new StringBuilder();
		for (int i = 0; i < resultBytes.length; i++) {
			strBuilder.append(Integer.toString((resultBytes[i] & 0xff) + 0x100, 16).substring(1));
		}

		return strBuilder.toString();
	}

	public static class FileDescription {
		private Long length;
		private String hash;

		public FileDescription(Long length, String hash) {
			super();
			this.length = length;
			this.hash = hash;
		}

		public Long getLength() {
			return length;
		}

		public String getHash() {
			return hash;
		}
	}
}
