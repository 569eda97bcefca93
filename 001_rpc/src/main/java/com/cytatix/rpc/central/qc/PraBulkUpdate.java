/*
 * Queues QC numbers in one static list and drains it on a background thread that fetches each
 * number through QcOnline and saves the result locally. processBulkUpdate appends the numbers,
 * then a synchronized check-and-set of the static flag decides whether to start a new Runner;
 * otherwise the running one picks the new numbers up. The runner reads the head of the list and
 * removes it only after the save, so the list holds what is still pending and is what status
 * callers see.
 */
package com.cytatix.rpc.central.qc;

import com.cytatix.rpc.central.db.QcMaster;
import com.cytatix.rpc.central.db.QcMasterRepository;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PraBulkUpdate {

	private static final Logger logger = LoggerFactory.getLogger(PraBulkUpdate.class);
	/**
	 * CopyOnWriteArrayList lets the runner iterate and remove while requests append and status
	 * readers stream, without ConcurrentModificationException.
	 */
	private static List<String> qcNumberRequests = new CopyOnWriteArrayList<String>();

	private static boolean isProcessing = false;

	private final QcMasterRepository qcMasterRepository;

	private final QcOnline qcOnline;

	private static PraBulkUpdate instance = null;

	@Autowired
	public PraBulkUpdate(
		QcOnline qcOnline,
		QcMasterRepository qcMasterRepository
	) {
		this.qcMasterRepository = qcMasterRepository;
		this.qcOnline = qcOnline;
		// Spring builds this bean as a singleton; the static field exposes it through getInstance.
		PraBulkUpdate.instance = this;
	}

	public static PraBulkUpdate getInstance() {
		return instance;
	}

	private static synchronized boolean isIsProcessing() {
		return isProcessing;
	}

	private static synchronized void setIsProcessing(boolean isProcessing) {
		PraBulkUpdate.isProcessing = isProcessing;
	}

	/**
	 * Runs under the class lock, so of two concurrent callers only one gets true and starts a
	 * runner.
	 */
	private static synchronized boolean startProcessing() {
		if (isIsProcessing()) {
			return false;
		}
		setIsProcessing(true);
		return true;
	}

	/**
	 * remove(Object) drops only the first match, so a number queued twice, as in [A, A], is
	 * fetched and saved twice.
	 */
	private static void deleteQcNumber(String qcNumber) {
		qcNumberRequests.remove(qcNumber);
	}

	public static boolean isNextQcRequest() {
		return qcNumberRequests.isEmpty() ? false : true;
	}

	public List<String> processBulkUpdate(List<String> qcNumbers) {
		PraBulkUpdate.qcNumberRequests.addAll(qcNumbers);
		if (PraBulkUpdate.startProcessing()) {
			Runner runner = new Runner(this.qcOnline, this.qcMasterRepository);

			logger.info("Starting to run Bulk Update");
			runner.start();
			return PraBulkUpdate.qcNumberRequests;
		}

		logger.info("Already Processing Bulk Update");

		return PraBulkUpdate.qcNumberRequests;
	}

	private static String getQcNumberRequest() {
		Iterator<String> iterator = qcNumberRequests.iterator();

		if (iterator.hasNext()) {
			return iterator.next();
		}

		return null;
	}

	/**
	 * Keeps queue order: pending [A, B, C] with filter [C, A] gives [A, C].
	 */
	public static List<String> getQcNumberRequests(List<String> filterList) {
		return PraBulkUpdate.qcNumberRequests
			.stream()
			.filter(filterList::contains)
			.toList();
	}

	public static List<String> getQcNumberRequests() {
		return qcNumberRequests;
	}

	private static class Runner extends Thread {

		private final QcOnline qcOnline;
		private final QcMasterRepository qcMasterRepository;

		public Runner(QcOnline qcOnline, QcMasterRepository qcMasterRepository) {
			this.qcOnline = qcOnline;
			this.qcMasterRepository = qcMasterRepository;
		}

		public void run() {
			while (PraBulkUpdate.isNextQcRequest()) {
				String qcNumber = PraBulkUpdate.getQcNumberRequest();
				try {
					QcBean qcBean = qcOnline.getQcData(qcNumber);

					// A null bean means the service returned no item; the number is still dequeued
					// without saving anything.
					if (qcBean != null) {
						Date date = new Date();
						QcMaster localQc = qcMasterRepository.findByQcNumber(qcNumber);
						qcOnline.saveQc(localQc, qcBean, date);
					}

					PraBulkUpdate.deleteQcNumber(qcNumber);
				} catch (IOException | RuntimeException e) {
					// On a failure the flag is cleared and the thread dies, leaving the
					// failed number and the rest queued until a new request restarts processing.
					PraBulkUpdate.setIsProcessing(false);
					throw new RuntimeException(e);
				}
			}

			PraBulkUpdate.setIsProcessing(false);
		}
	}
}
