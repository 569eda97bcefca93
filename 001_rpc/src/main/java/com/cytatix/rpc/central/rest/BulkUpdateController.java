/*
 * Exposes the bulk refresh under /api/dr/pra. The preview endpoint maps module ids to QC numbers
 * through the connection repository without queuing anything; the bulkUpdate endpoint hands a list
 * to PraBulkUpdate and returns the shared pending queue; the two status endpoints read that queue,
 * whole or filtered. The nested static classes are the JSON request and response bodies.
 */
package com.cytatix.rpc.central.rest;

import com.cytatix.rpc.central.db.ConnectionRepository;
import com.cytatix.rpc.central.qc.PraBulkUpdate;
import com.cytatix.rpc.central.qc.QcOnline;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping(path = "/api")
public class BulkUpdateController {

	private static final Logger logger = LoggerFactory.getLogger(BulkUpdateController.class);
	/**
	 * A constant string, so it can be joined into the mapping paths inside the annotations.
	 */
	private final String endPoint = "/dr/pra";

	private final ConnectionRepository connectionRepository;
	private final QcOnline qcOnline;
	private final PraBulkUpdate praBulkUpdate;

	@Autowired
	protected BulkUpdateController(
		ConnectionRepository connectionRepository,
		QcOnline qcOnline,
		PraBulkUpdate praBulkUpdate
	) {
		this.connectionRepository = connectionRepository;
		this.qcOnline = qcOnline;
		this.praBulkUpdate = praBulkUpdate;
	}

	@PostMapping(path = endPoint + "/bulkUpdate/preview")
	public ResponseEntity<?> bulkUpdatePreview(@RequestBody ModuleIds moduleIds) {
		BulkUpdateQcNumbers bulkUpdateQcNumbers = new BulkUpdateQcNumbers();

		// A missing body, missing list or empty list yields an empty result without querying the
		// repository.
		if (
			moduleIds == null ||
			moduleIds.getModuleIds() == null ||
			moduleIds.getModuleIds().isEmpty()
		) {
			bulkUpdateQcNumbers.setQcNumbers(new ArrayList<>());
		} else {
			// The repository turns module ids into barcodes, which serve here as the QC numbers.
			List<String> qcNumbers = connectionRepository.findAllBarcodesByIds(moduleIds.getModuleIds
				());
			bulkUpdateQcNumbers.setQcNumbers(qcNumbers);
		}

		logger.info("Bulk update number of QC numbers : {}",
			bulkUpdateQcNumbers.getQcNumbers().size());

		return ResponseEntity.ok(bulkUpdateQcNumbers);
	}

	@PostMapping(path = endPoint + "/bulkUpdate")
	public ResponseEntity<?> bulkUpdate(@RequestBody BulkUpdateQcNumbers param) {
		// The reply is the whole pending queue, not just this request: with A still pending,
		// posting [B, C] can answer [A, B, C].
		List<String> qcRequestQueue = praBulkUpdate.processBulkUpdate(
			param.getQcNumbers()
		);

		BulkUpdateResponse response = new BulkUpdateResponse();
		response.setQcNumbersRQ(qcRequestQueue);

		return ResponseEntity.ok(response);
	}


	@GetMapping(path = endPoint + "/bulkUpdate/status")
	public ResponseEntity<?> bulkUpdateStatus() {
		BulkUpdateResponse response = new BulkUpdateResponse();
		response.setQcNumbersRQ(PraBulkUpdate.getQcNumberRequests());

		return ResponseEntity.ok(response);
	}

	@PostMapping(path = endPoint + "/bulkUpdate/status")
	public ResponseEntity<?> bulkUpdateStatus(@RequestBody StatusFilterParam param) {
		List<String> qcFilter = param.getQcFilter();
		BulkUpdateResponse response = new BulkUpdateResponse();
		response.setQcNumbersRQ(PraBulkUpdate.getQcNumberRequests(qcFilter));

		return ResponseEntity.ok(response);
	}

	public static class BulkUpdateQcNumbers {

		List<String> qcNumbers = new ArrayList<>();

		public List<String> getQcNumbers() {
			return qcNumbers;
		}

		public void setQcNumbers(List<String> qcNumbers) {
			this.qcNumbers = qcNumbers;
		}
	}

	public static class BulkUpdateResponse {

		/**
		 * Carries the pending queue for both the bulkUpdate and status replies.
		 */
		List<String> qcNumbersRQ = new ArrayList<>();

		public List<String> getQcNumbersRQ() {
			return qcNumbersRQ;
		}

		public void setQcNumbersRQ(List<String> qcNumbersRQ) {
			this.qcNumbersRQ = qcNumbersRQ;
		}
	}

	public static class StatusFilterParam {
		List<String> qcFilter = new ArrayList<>();

		public List<String> getQcFilter() {
			return qcFilter;
		}

		public void setQcFilter(List<String> qcFilter) {
			this.qcFilter = qcFilter;
		}
	}

	public static class ModuleIds {
		/**
		 * Has no default value, so a body without moduleIds leaves it null, which the preview
		 * handles.
		 */
		List<Long> moduleIds;

		public List<Long> getModuleIds() {
			return moduleIds;
		}

		public void setModuleIds(List<Long> moduleIds) {
			this.moduleIds = moduleIds;
		}
	}
}
