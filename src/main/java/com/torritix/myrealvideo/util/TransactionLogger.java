/*
 * Writes timestamped text logs into the downloads storage directory and packs recent ones into a
 * zip. Each instance owns one file, chosen when open() runs and named from its prefix plus the
 * current UTC time. log() appends one line per call, and close() removes the file if it stayed
 * empty. The static side picks the newest generic and upload logs, can add a device report with
 * mount and logcat output, and writes them all into app_log.zip.
 */
package com.torritix.myrealvideo.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.torritix.myrealvideo.MyRealVideo;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class TransactionLogger {

	/**
	 * getZipLog selects files by these name prefixes, so a logger with another prefix is not
	 * picked up unless its name starts with one of them.
	 */
	public static final String GENERIC = "generic_log_";
	public static final String UPLOAD = "upload_";

	/**
	 * Shared by file names and line stamps. The static block sets UTC so that the literal Z suffix
	 * is accurate.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
	/**
	 * Stays null until open() finds mounted storage and is reset by close(); log() does nothing
	 * while it is null.
	 */
	private File logFile;

	static {
		DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	private final String prefix;

	public TransactionLogger() {
		this(GENERIC);
	}

	public TransactionLogger(String prefix) {
		this.prefix = prefix;
	}

	public static TransactionLogger newInstance(String prefix) {
		return new TransactionLogger(prefix);
	}

	private static File getDownloadsStorageDir() {
		Context context = MyRealVideo.getInstance().getApplicationContext();
		return Utils.getSdStoragePath(context, Environment.DIRECTORY_DOWNLOADS);
	}

	/**
	 * Returns null when external storage is not mounted. For example, prefix "upload_" gives
	 * upload_, then the UTC timestamp, then .txt. The file itself is created by the first write.
	 */
	private File getLogFile() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String dateStr = DATE_FORMAT.format(new Date());
			String fileName = String.format(Locale.US, "%s%s.txt", prefix, dateStr);
			File downloadsStorageDir = getDownloadsStorageDir();
			Utils.verbose("Scrivo log su file " + downloadsStorageDir.getAbsolutePath() + "/" + fileName);
			return new File(downloadsStorageDir, fileName);
		} else {
			return null;
		}
	}

	/**
	 * Each entry is the UTC time in brackets, a space, the message and a newline.
	 */
	private String formatMessage(String message) {
		return String.format("[%s] %s\n", DATE_FORMAT.format(new Date()), message);
	}

	/**
	 * Must be called before logging anything
	 */
	public void open() {
		logFile = getLogFile();
	}

	/**
	 * Must write on file only after open() and before close()
	 */
	public void log(String message) {
		if (logFile == null) {
			return;
		}
		write(formatMessage(message));
	}

	/**
	 * The file is opened in append mode and closed on every call, so each entry reaches disk at
	 * once. Write errors are printed and otherwise dropped.
	 */
	private void write(final String message) {
		Writer writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(logFile, true));
			writer.append(message);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Must be called after log() if log was started
	 */
	public void close() {
		// Only an empty file is removed. If nothing was logged, the file was never created, so
		// length() reports 0, delete() returns false and the verbose note is written in that case
		// too.
		if (logFile != null && logFile.length() == 0 && !logFile.delete()) {
			Utils.verbose("Unable to delete log file");
		}
		logFile = null;
	}

	/**
	 * Lists the files whose names start with the prefix, sorts them newest first by modification
	 * time and keeps at most limit of them. For example, 25 upload logs yield the 20 newest, and a
	 * null listing gives an empty list.
	 */
	private static List<File> getLastLogs(int limit, final String prefix) {
		List<File> files = new ArrayList<>();
		File[] logFiles = getDownloadsStorageDir().listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.startsWith(prefix);
			}
		});
		if (logFiles != null) {
			// newest first
			Arrays.sort(logFiles, new Comparator<File>() {
				@Override
				public int compare(File o1, File o2) {
					return Long.compare(o2.lastModified(), o1.lastModified());
				}
			});
			for (File file : logFiles) {
				if (files.size() < limit) {
					files.add(file);
				} else {
					break;
				}
			}
		}
		return files;
	}

	/**
	 * Returns false when the zip cannot be created, a read fails or it cannot be closed. A file
	 * that cannot be opened is skipped without marking failure.
	 */
	private static boolean writeToZip(File zipFile, File... filesToZip) {
		boolean success = true;
		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(zipFile);
		} catch (IOException e) {
			success = false;
			Utils.error("Error opening the zip file");
		}
		if (success) {
			ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(fileOutputStream));
			for (File fileToZip : filesToZip) {
				FileInputStream fileInputStream = null;
				try {
					fileInputStream = new FileInputStream(fileToZip);
				} catch (IOException e) {
					Utils.error("Error opening the log file");
				}
				if (fileInputStream != null) {
					try {
						// Copies through a 64 KiB buffer. read returns -1 at end of file, so an
						// empty log still gets an entry with no data.
						byte[] data = new byte[64 * 1024];
						int count = fileInputStream.read(data);
						// Entries use the bare file name, without any directory part.
						ZipEntry zipEntry = new ZipEntry(fileToZip.getName());
						zipOutputStream.putNextEntry(zipEntry);
						while (count > 0) {
							zipOutputStream.write(data, 0, count);
							count = fileInputStream.read(data);
						}
						zipOutputStream.closeEntry();
					} catch (IOException e) {
						success = false;
						Utils.error("Error reading the log file");
					} finally {
						try {
							fileInputStream.close();
						} catch (Exception ignored) {
						}
					}
				}
			}
			try {
				// Closing writes the end of the archive, so a failure here makes the whole result
				// false.
				zipOutputStream.close();
			} catch (Exception e) {
				success = false;
			}
		}
		return success;
	}

	/**
	 * Gathers up to 10 generic logs, 20 upload logs and, when requested, a fresh device dump, so
	 * at most 31 files. Returns null when there is nothing to zip or writeToZip reports a failure.
	 * Otherwise it returns the fixed app_log.zip, which is overwritten on each call.
	 */
	public static File getZipLog(boolean withMount) {
		List<File> filesToZip = getLastLogs(10, GENERIC);
		filesToZip.addAll(getLastLogs(20, UPLOAD));

		if (withMount) {
			// The dump's met_log_ name matches neither prefix, so this branch is the only way it
			// reaches the zip.
			File mountLog = getMountAndLogcatDump();
			if (mountLog != null) {
				filesToZip.add(mountLog);
			}
		}

		if (filesToZip.isEmpty()) {
			return null;
		}

		File downloadsStorageDir = getDownloadsStorageDir();

		File zipFile = new File(downloadsStorageDir, "app_log.zip");

		if (writeToZip(zipFile, filesToZip.toArray(new File[filesToZip.size()]))) {
			return zipFile;
		} else {
			return null;
		}
	}

	/**
	 * "logcat -d" prints the current buffer and exits, which ends the loop. Any start or read
	 * error clears the builder, so callers get an empty string rather than partial output.
	 */
	public static String getLogcatOutput() {
		StringBuilder stringBuilder = new StringBuilder();
		try {
			Process process = Runtime.getRuntime().exec("logcat -d");
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			try {
				String line;
				while ((line = bufferedReader.readLine()) != null) {
					stringBuilder.append(line).append("\n");
				}
			} catch (IOException e) {
				e.printStackTrace();
				stringBuilder.setLength(0);
			} finally {
				try {
					bufferedReader.close();
				} catch (Exception ignored) {
				}
				process.destroy();
			}
		} catch (IOException e) {
			e.printStackTrace();
			stringBuilder.setLength(0);
		}
		return stringBuilder.toString();
	}

	/**
	 * Writes device info, mount output and logcat into a new met_log_ file, and returns null only
	 * when external storage is not mounted. Each section is written as soon as it has been read,
	 * and the builder is then emptied. An exception partway through therefore leaves the earlier
	 * sections in the file, which is still returned.
	 */
	private static File getMountAndLogcatDump() {
		File mountFile = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String dateStr = DATE_FORMAT.format(new Date());
			String fileName = String.format(Locale.US, "met_log_%s.txt", dateStr);
			File downloadsStorageDir = getDownloadsStorageDir();
			Utils.verbose("Scrivo log globale su file " + downloadsStorageDir.getAbsolutePath() + "/" + fileName);
			mountFile = new File(downloadsStorageDir, fileName);
		}
		if (mountFile == null) {
			return null;
		}

		FileWriter fileWriter = null;
		try {
			fileWriter = new FileWriter(mountFile);

			StringBuilder sb = new StringBuilder();
			sb.append("*** INFO ***\n");
			sb.append("OS version: ").append(System.getProperty("os.version")).append("\n");
			sb.append("API Level: ").append(Build.VERSION.SDK_INT).append("\n");
			sb.append("Device: ").append(Build.DEVICE).append("\n");
			sb.append("Model: ").append(Build.MODEL).append("\n");
			sb.append("Product: ").append(Build.PRODUCT).append("\n");

			sb.append("\n*** MOUNT ***\n");

			// stderr is merged into stdout, so mount errors also appear in the dump.
			// The output is read before waiting for the exit, so a long one cannot fill the pipe.
			Process process = new ProcessBuilder().command("mount").redirectErrorStream(true).start();
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			try {
				String line;
				while ((line = bufferedReader.readLine()) != null) {
					sb.append(line).append("\n");
				}
				process.waitFor();
				fileWriter.write(sb.toString());
				sb.setLength(0);
			} finally {
				try {
					bufferedReader.close();
				} catch (Exception ignored) {
				}
			}

			sb.append("\n*** LOGCAT ***\n");

			process = Runtime.getRuntime().exec("logcat -d");
			bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			try {
				String line;
				while ((line = bufferedReader.readLine()) != null) {
					sb.append(line).append("\n");
				}
				fileWriter.write(sb.toString());
				sb.setLength(0);
			} finally {
				try {
					bufferedReader.close();
				} catch (Exception ignored) {
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fileWriter != null) {
				try {
					fileWriter.close();
				} catch (Exception ignored) {
				}
			}
		}
		return mountFile;
	}
}
