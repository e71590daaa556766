/*
 * Keeps the ad agent's shared state in static structures: a status report queue and an error
 * report queue, each capped at 50 entries, plus two maps of per-ad frequency data, each guarded by
 * synchronizing on the structure itself. Reports are added at the front and read in batches as one
 * concatenated string. Once a batch is read, the entries are dropped either by a purge call, which
 * must follow the matching get call, or by a list of indices. Each structure can be serialized to
 * its own file under the backup directory and later restored. Frequency counts views per day over
 * a window of days and decides whether an ad's cap is reached.
 */
package com.priralio.iptv3.adagent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class NonVolatileADInfoTable {
	public static final String		AD_NV_FREQUENCY_FILE	= ADAgentUtil.AD_BACKUP_DIR
			+ "/frequency.nv";
	public static final String		AD_NV_TYPE_FILE			= ADAgentUtil.AD_BACKUP_DIR
			+ "/frequency_full.nv";
	public static final String		AD_NV_STATUS_FILE		= ADAgentUtil.AD_BACKUP_DIR
			+ "/status.nv";
	public static final String		AD_NV_ERROR_FILE		= ADAgentUtil.AD_BACKUP_DIR
			+ "/error.nv";

	/**
	 * Sizes of the last batches read from each queue; only the error count is used later, by
	 * purge5ReportsFromErrorQ.
	 */
	private static int successRptCount = 0, successErrCount = 0;
	/**
	 * Scratch calendar shared by every Frequency instance, set to the current time before each
	 * comparison.
	 */
	private static Calendar				calendar		= new GregorianCalendar();
	/**
	 * Keyed by ad number with Frequency values, as getFrequency reads it; the map is replaced
	 * wholesale by setFrequencyADInfoMap or on restore.
	 */
	private static Map					frequencyADInfoMap		= new HashMap();
	private static Map					frequencyADTypeMap		= new HashMap();
	/**
	 * Index 0 holds the newest report, because entries are added with addFirst.
	 */
	private static LinkedList				statusReportQ	= new LinkedList();
	private static LinkedList				errorReportQ	= new LinkedList();
	/** The entries the last get5ReportsFromStatusQ read, for purge5ReportsFromStatusQ. */
	private static List					readStatusReports	= new LinkedList();

	/**
	 * The new entry goes to the front, and anything past 50 entries is cut from the tail. For
	 * example, a 51st entry drops the oldest report.
	 */
	public static void enqueueToStatusQ(Reporter.Report entry) {
		synchronized (statusReportQ) {
			statusReportQ.addFirst(entry);
			if (statusReportQ.size() > 50) {
				statusReportQ.subList(50,
					statusReportQ.size()).clear();
			}
		}
	}

	/**
	 * Builds one string from up to MAX_ADS_REPORT_COUNT_IN_A_TIME of the newest entries, appending
	 * their fields with no separator. With 2 queued entries and a larger maximum, both are read.
	 * Nothing is removed here; purge5ReportsFromStatusQ does that afterwards.
	 */
	public static String get5ReportsFromStatusQ() {
		StringBuffer buffer = new StringBuffer();
		synchronized (NonVolatileADInfoTable.statusReportQ) {
			ADAgentUtil.log("size of status report queue: "
					+ NonVolatileADInfoTable.statusReportQ.size());
			// The entries read are kept so that purge5ReportsFromStatusQ removes exactly those.
			successRptCount = Math.min(
					ADAgentUtil.MAX_ADS_REPORT_COUNT_IN_A_TIME,
					statusReportQ.size());
			// Copied into a new list, so later adds or removals on the queue do not change which
			// entries the purge targets.
			readStatusReports = new LinkedList(statusReportQ.subList(0, successRptCount));
			for (int i = 0; i < successRptCount; i++) {
				Reporter.Report entry = (Reporter.Report) NonVolatileADInfoTable.statusReportQ
						.get(i);
				buffer.append(entry.os);
				buffer.append(entry.adsNo);
				buffer.append(entry.oaid);
				buffer.append(entry.classID);
				buffer.append(entry.pg);
				buffer.append(entry.pi);
				buffer.append(entry.rsm);
				buffer.append(entry.pl);
				buffer.append(entry.ict);
				buffer.append(entry.ppv);
				buffer.append(entry.skipSec);
				buffer.append(entry.playTime);
				buffer.append(entry.slot);
				buffer.append(entry.requestid);
				buffer.append(entry.app);
				buffer.append(entry.interactive);
				buffer.append(entry.interactionType);
				buffer.append(entry.paycode);
				buffer.append(entry.payname);
				buffer.append(entry.idfv);
				buffer.append(entry.adbreaktime);
			}
		}
		String result = null;
		// An empty queue yields an empty string rather than null.
		if (buffer.length() == 0) {
			result = "";
		} else {
			result = buffer.toString();
		}
		ADAgentUtil.log("makeStatusReportString: " + buffer.toString());
		ADAgentUtil.log("result: " + result);
		return result;
	}

	public static int getSizeOfStatusQ() {
		synchronized (NonVolatileADInfoTable.statusReportQ) {
			return NonVolatileADInfoTable.statusReportQ.size();
		}
	}

	public static void clearStatusQ() {
		synchronized (NonVolatileADInfoTable.statusReportQ) {
			NonVolatileADInfoTable.statusReportQ.clear();
			ADAgentUtil.log("statusQ cleared: "
					+ NonVolatileADInfoTable.statusReportQ.size());
		}
	}

	/**
	 * Removes the entries the last get5ReportsFromStatusQ call read, wherever reports enqueued
	 * since then have moved them.
	 */
	public static void purge5ReportsFromStatusQ() {
		synchronized (NonVolatileADInfoTable.statusReportQ) {
			// Removes every queued element equal to one that was read, so a duplicate of a read
			// entry is removed as well.
			NonVolatileADInfoTable.statusReportQ.removeAll(readStatusReports);
			ADAgentUtil.log("statusQ purged, rest of the queue size: "
					+ NonVolatileADInfoTable.statusReportQ.size());
		}
	}

	/**
	 * Takes queue positions, as Integers, to delete. The list passed in is sorted and emptied as a
	 * side effect.
	 */
	public static void removeByIndexFromStatusQ(LinkedList removeIndexList) {
		synchronized (NonVolatileADInfoTable.statusReportQ) {
			if (removeIndexList.isEmpty() == false) {
				try {
					// 반드시 정렬되어 있어야 한다.
					Collections.sort(removeIndexList);
					// Removing from the highest index down keeps the lower indices valid. For
					// example, [3, 0, 1] sorts to [0, 1, 3], and the entries are removed at 3,
					// then 1, then 0.
					while (removeIndexList.isEmpty() == false) {
						Integer intIndex = (Integer) removeIndexList.getLast();
						removeIndexList.removeLast();
						if (intIndex != null) {
							NonVolatileADInfoTable.statusReportQ
									.remove(intIndex.intValue());
						}
					}

				} catch (Throwable e) {
					ADAgentUtil.log(e);
				}
				ADAgentUtil.log("StatusQ remove : Complete");
				ADAgentUtil.log("statusQ remove, rest of the queue size: "
						+ NonVolatileADInfoTable.statusReportQ.size());
			}
		}
	}

	public static boolean isStatusQEmpty() {
		synchronized (NonVolatileADInfoTable.statusReportQ) {
			return NonVolatileADInfoTable.statusReportQ.isEmpty();
		}
	}

	/**
	 * Same front insertion and 50-entry cap as the status queue.
	 */
	public static void enqueueToErrorQ(Reporter.Report entry) {
		synchronized (NonVolatileADInfoTable.errorReportQ) {
			ADAgentUtil.log("enquueuetoErrorQ report : " + entry);
			NonVolatileADInfoTable.errorReportQ.addFirst(entry);
			if (errorReportQ.size() > 50) {
				errorReportQ.subList(50,
					errorReportQ.size()).clear();
			}
		}
	}

	public static String get5ReportsFromErrorQ() {
		StringBuffer buffer = new StringBuffer();
		synchronized (NonVolatileADInfoTable.errorReportQ) {
			ADAgentUtil.log("size of error report queue: "
					+ NonVolatileADInfoTable.errorReportQ.size());
			// Recorded so that purge5ReportsFromErrorQ removes the same number of entries from the
			// front.
			successErrCount = Math.min(
					ADAgentUtil.MAX_ADS_REPORT_COUNT_IN_A_TIME,
					NonVolatileADInfoTable.errorReportQ.size());
			for (int i = 0; i < successErrCount; i++) {
				Reporter.Report entry = (Reporter.Report) NonVolatileADInfoTable.errorReportQ
						.get(i);
				buffer.append(entry.os);
				buffer.append(entry.oaid);
				buffer.append(entry.app);
				buffer.append(entry.error);
				buffer.append(entry.time);
				buffer.append(entry.ads_no);
				buffer.append(entry.errorcode);
				buffer.append(entry.requestid);
				buffer.append(entry.idfv);
			}
		}
		String result = null;
		if (buffer.length() == 0) {
			result = "";
		} else {
			result = buffer.toString();
		}
		ADAgentUtil.log("makeErrorReportString: " + buffer.toString());
		return result;
	}

	public static int getSizeOfErrorQ() {
		synchronized (NonVolatileADInfoTable.errorReportQ) {
			return NonVolatileADInfoTable.errorReportQ.size();
		}
	}

	public static void clearErrorQ() {
		synchronized (NonVolatileADInfoTable.errorReportQ) {
			NonVolatileADInfoTable.errorReportQ.clear();
			ADAgentUtil.log("errorQ cleared: "
					+ NonVolatileADInfoTable.errorReportQ.size());
		}
	}

	/**
	 * Removes successErrCount entries from the front, where the last read started. It relies on
	 * get5ReportsFromErrorQ having been called first.
	 */
	public static void purge5ReportsFromErrorQ() {
		synchronized (NonVolatileADInfoTable.errorReportQ) {
			for (int i = 0; i < successErrCount; i++) {
				NonVolatileADInfoTable.errorReportQ.removeFirst();
			}
			ADAgentUtil.log("errorQ purged, rest of the queue size: "
					+ NonVolatileADInfoTable.errorReportQ.size());
		}
	}

	/**
	 * Same sorted, highest-first index removal as removeByIndexFromStatusQ, with the same handling
	 * of out-of-range indices.
	 */
	public static void removeByIndexFromErrorQ(LinkedList removeIndexList) {
		synchronized (NonVolatileADInfoTable.errorReportQ) {
			if (removeIndexList.isEmpty() == false) {
				try {
					// 반드시 정렬되어 있어야 한다.
					Collections.sort(removeIndexList);
					while (removeIndexList.isEmpty() == false) {
						Integer intIndex = (Integer) removeIndexList.getLast();
						removeIndexList.removeLast();
						if (intIndex != null) {
							NonVolatileADInfoTable.errorReportQ.remove(intIndex
									.intValue());
						}
					}

				} catch (Throwable e) {
					ADAgentUtil.log(e);
				}
				ADAgentUtil.log("errorReportQ remove, rest of the queue size: "
						+ NonVolatileADInfoTable.errorReportQ.size());
			}
		}
	}

	public static boolean isErrorQEmpty() {
		synchronized (NonVolatileADInfoTable.errorReportQ) {
			return NonVolatileADInfoTable.errorReportQ.isEmpty();
		}
	}

	/**
	 * Returns null when no Frequency is stored for adNo.
	 */
	public static Frequency getFrequency(Integer adNo) {
		synchronized (frequencyADInfoMap) {
			return (Frequency) frequencyADInfoMap.get(adNo);
		}
	}

	public static String getFrequencyADInfoMapString() {
		synchronized (frequencyADInfoMap) {
			return frequencyADInfoMap.toString();
		}
	}

	/**
	 * A null argument leaves the current map in place and returns null. Otherwise the given map
	 * itself becomes the live map, not a copy.
	 */
	public static Map setFrequencyADInfoMap(Map adInfoMap) {
		if (adInfoMap == null) {
			return null;
		}
		synchronized (frequencyADInfoMap) {
			frequencyADInfoMap = adInfoMap;
			return adInfoMap;
		}
	}

	public static Map setFrequencyADTypeMap(Map adTypeMap) {
		if (adTypeMap == null) {
			return null;
		}
		synchronized (frequencyADTypeMap) {
			frequencyADTypeMap = adTypeMap;
			return adTypeMap;
		}
	}

	public static String getStatusReportQString() {
		synchronized (statusReportQ) {
			return statusReportQ.toString();
		}
	}

	/**
	 * A null argument keeps the current queue; otherwise the given list becomes the live queue.
	 */
	public static List setStatusReportQ(LinkedList reportQ) {
		if (reportQ == null) {
			return null;
		}
		synchronized (statusReportQ) {
			statusReportQ = reportQ;
			return reportQ;
		}
	}

	public static String getErrorReportQString() {
		synchronized (errorReportQ) {
			return errorReportQ.toString();
		}
	}

	public static List setErrorReportQ(LinkedList errorQ) {
		if (errorQ == null) {
			return null;
		}
		synchronized (errorReportQ) {
			errorReportQ = errorQ;
			return errorQ;
		}
	}

	/**
	 * Holding the map's lock while serializing keeps other locked callers from changing it
	 * mid-write.
	 */
	public static void backupFrequencyMap() {
		synchronized (frequencyADInfoMap) {
			ADAgentUtil.log("backupFrequencyMap(): " + frequencyADInfoMap.size());
			backupNVData(AD_NV_FREQUENCY_FILE, frequencyADInfoMap);
		}
	}

	public static void backupFrequencyADTypeMap() {
		synchronized (frequencyADTypeMap) {
			ADAgentUtil.log("frequencyADTypeMap(): " + frequencyADTypeMap.size());
			backupNVData(AD_NV_TYPE_FILE, frequencyADTypeMap);
		}
	}

	public static void backupStatusReportQ() {
		synchronized (statusReportQ) {
			ADAgentUtil.log("backupStatusReportQ(): " + statusReportQ.size());
			backupNVData(AD_NV_STATUS_FILE, statusReportQ);
		}
	}

	public static void backupErrorReportQ() {
		synchronized (errorReportQ) {
			ADAgentUtil.log("backupErrorReportQ(): " + errorReportQ.size());
			backupNVData(AD_NV_ERROR_FILE, errorReportQ);
		}
	}

	/**
	 * Writes the object with Java serialization, replacing the file's contents. Failures are only
	 * logged, so callers never see an exception.
	 */
	private static void backupNVData(String nvFile, Object data) {
		ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream(new FileOutputStream(nvFile));
			out.writeObject(data);
			ADAgentUtil.log("nv data was backed up: " + nvFile);
		} catch (Throwable e) {
			ADAgentUtil.log(e);
		} finally {
			if (out != null) {
				try {
					out.close();

					File file = new File(nvFile);
					if (file.exists()) {
						// The file becomes readable and executable by everyone; write permission
						// is cleared for everyone and then granted back to the owner only.
						file.setExecutable(true, false);
						file.setReadable(true, false);
						file.setWritable(false, false);
						file.setWritable(true, true);
					}
				} catch (IOException e1) {
					ADAgentUtil.log(e1);
				}
			}
		}
	}

	/**
	 * These restore methods lock on the class, not on the structure they replace. Each one keeps
	 * the current data when restoreNVData returns null.
	 */
	public static synchronized void restoreFrequencyMap() {
		Object info = restoreNVData(AD_NV_FREQUENCY_FILE);
		setFrequencyADInfoMap((Map) info);
	}

	public static synchronized void restoreFrequencyADTypeMap() {
		Object info = restoreNVData(AD_NV_TYPE_FILE);
		setFrequencyADTypeMap((Map) info);
	}

	public static synchronized void restoreStatusReportQ() {
		Object info = restoreNVData(AD_NV_STATUS_FILE);
		setStatusReportQ((LinkedList) info);
	}

	public static synchronized void restoreErrorReportQ() {
		Object info = restoreNVData(AD_NV_ERROR_FILE);
		setErrorReportQ((LinkedList) info);
	}

	/**
	 * Returns the deserialized object, or null when the file is missing or cannot be read.
	 */
	public static Object restoreNVData(String nvFile) {
		ObjectInputStream in = null;
		Object info = null;
		try {
			in = new ObjectInputStream(new FileInputStream(nvFile));
			info = in.readObject();
			ADAgentUtil.log("nv data was restored: " + nvFile);
		} catch (FileNotFoundException e) {
			ADAgentUtil.log(e.getMessage());
			ADAgentUtil.log("there is no nv file.");
		} catch (Throwable e) {
			File file = new File(nvFile);
			file.delete();
			ADAgentUtil.log(e.getClass() + ": " + e.getMessage());
			ADAgentUtil.log("invalid nv file (" + nvFile + ") was deleted.");
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e1) {
					ADAgentUtil.log(e1);
				}
			}
		}
		return info;
	}

	/**
	 * Holds one ad's cap: at most freqCondition counted views across freqDuration days, starting
	 * at startDate and ending at validDate.
	 */
	static class Frequency implements Serializable {
		/**
		 * A fixed UID keeps Frequency objects in existing backup files readable by this class.
		 */
		private static final long serialVersionUID = 7052952478197295487L;
		public Integer				adNo;
		public Calendar				startDate;
		public Calendar				validDate;
		public int					freqDuration; // 일 단위 기간
		/**
		 * Per-day counts, freqDuration long after setup; index 0 is the day that starts at
		 * startDate.
		 */
		public int[]				dayList;
		public int					freqCondition;

		Frequency(Integer AD_no, int Freq_Dur, int Freq_Con) {
			this.adNo = AD_no;
			startDate = new GregorianCalendar();
			validDate = new GregorianCalendar();
			setup(Freq_Dur, Freq_Con);
		}

		/**
		 * Counts one view on index 0 and persists the whole frequency map. It returns false,
		 * counting nothing, when the window length is 0.
		 */
		public boolean check() {
			if (dayList == null || dayList.length == 0) {
				return false;
			}
			dayList[0]++;
			NonVolatileADInfoTable.backupFrequencyMap();
			ADAgentUtil.log("Freq check: " + dayList[0]);
			return true;
		}

		/**
		 * New parameters restart the window and return false. Inside the window, it returns true
		 * once the cap is met, and otherwise rolls the counts forward by elapsed days. After the
		 * window it restarts with all counts at zero.
		 */
		boolean hasReached(int Freq_Dur, int Freq_Con) {
			if (freqDuration != Freq_Dur || freqCondition != Freq_Con) // freq
																		// 값이
																		// 변경되었으면,
																		// 새로
																		// 시작한다.
			{
				ADAgentUtil.log("new Freq. renewaled: " + Freq_Con + "/"
						+ Freq_Dur);
				setup(Freq_Dur, Freq_Con);
				return false;
			}

			final long currentTime = ADAgentUtil.getCurrentTimeMillis();
			calendar.setTimeInMillis(currentTime);
			if (calendar.before(validDate))
			{
				if (hasFrequncyReached()) {
					ADAgentUtil.log("Freq: hasReached");
					return true;
				}
				// validDate가 넘지 않았더라도 하루가 지났을 경우에
				// 처리해줄 로직
				ADAgentUtil.log("Freq: before validDate");
				// Whole days since startDate, truncated. For example, 36 hours gives 1 and 20
				// hours gives 0.
				int daygap = (int) ((currentTime - startDate.getTimeInMillis()) / (24 * 60 * 60 * 1000L));
				if (daygap > 0) {
					int dstIdx = 0;
					// Drops the first daygap counts and moves the rest to the front. With 3 days,
					// counts [2, 1, 0] and daygap 1 become [1, 0, 0]. A daygap of 3 or more skips
					// this loop, and every count is zeroed below.
					for (int idx = 0 + daygap; idx < Freq_Dur; idx++) {
						dayList[dstIdx] = dayList[idx];
						dstIdx++;
					}

					for (int idx = dstIdx; idx < Freq_Dur; idx++) {
						dayList[idx] = 0;
					}
					// dayList[0] is today again, so the next call shifts only by the days after this.
					startDate.setTimeInMillis(startDate.getTimeInMillis() + daygap * (24 * 60 * 60 * 1000L));
				}

				return false;
			} else { // validDate가 넘어섰을 경우에는 새롭게 정보를 갱신해주면 된다.
				// The window has expired, so it restarts from now with all counts at zero, and the
				// limit is not reached.
				startDate.setTimeInMillis(currentTime);
				validDate.setTimeInMillis(currentTime + Freq_Dur * 24 * 60 * 60
					* 1000L);
				ADAgentUtil.log("Freq: after validDate. newValidDate: " + validDate);
				for (int idx = 0; idx < Freq_Dur; idx++) {
					dayList[idx] = 0;
				}
			}

			return false;
		}

		/**
		 * Resets the window to start now and end Freq_Dur days later, for example 7 days is
		 * 604,800,000 ms. The new dayList is all zeros.
		 */
		private void setup(int Freq_Dur, int Freq_Con) {
			freqDuration = Freq_Dur;
			freqCondition = Freq_Con;
			final long currentTime = ADAgentUtil.getCurrentTimeMillis();
			startDate.setTimeInMillis(currentTime);
			validDate.setTimeInMillis(currentTime + Freq_Dur * 24 * 60 * 60
					* 1000L);
			dayList = new int[Freq_Dur];
			ADAgentUtil.log("Freq. adNo: " + adNo + ", Freq_Dur: " + Freq_Dur
			+ ", Freq_Con: " + Freq_Con);
		}

		/**
		 * Sums the counts across the window and compares them with the cap. For example, [1, 2, 0]
		 * with a cap of 3 sums to 3, so the cap is reached.
		 */
		private boolean hasFrequncyReached() {
			int sum = 0;
			for (int i = 0; i < freqDuration; i++) {
				sum += dayList[i];
			}
			ADAgentUtil.log("Freq check sum, cond: " + sum + ", " + freqCondition);
			return (sum >= freqCondition) ? true : false;
		}

		/**
		 * Prints the cap, the window length, then each day's count. For example, a cap of 3 over 2
		 * days with counts [1, 0] prints "3/2 1 0".
		 */
		@Override
		public String toString() {
			StringBuffer buffer = new StringBuffer();
			buffer.append(freqCondition).append("/").append(freqDuration);
			int size = dayList.length;
			for (int i = 0; i < size; i++) {
				buffer.append(" ").append(dayList[i]);
			}
			return buffer.toString();
		}
	}
}
