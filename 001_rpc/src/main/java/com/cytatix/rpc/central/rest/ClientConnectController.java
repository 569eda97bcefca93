/*
 * Answers a client's connect call by recording its license under a lowercased host id and replying
 * with whether that license may sync. A license key not yet stored is saved with sync disabled. A
 * known key updates the existing row in place and keeps the sync permission already stored there.
 * So only a change made elsewhere to the stored row can turn the reply to true.
 */
package com.cytatix.rpc.central.rest;

import com.cytatix.rpc.central.db.License;
import com.cytatix.rpc.central.db.LicenseRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller to handle the initial connect from a local rapid iDPC instance
 * 
 * /api/connect
 */
@RestController
@RequestMapping("/api")
public class ClientConnectController {
	/*
	 * Logger
	 */
	private static final Logger logger = LoggerFactory.getLogger(ClientConnectController.class);
	
	// Spring injected license repository
	private final LicenseRepository licenseRepository;
	
	/**
	 * Constructor (Spring will inject all repositories)
	 */
	@Autowired
	private ClientConnectController(LicenseRepository licenseRepository) {
		this.licenseRepository = licenseRepository;
	}
	
	/**
	 * Check if license key can sync and add to licenses table if not present
	 * 
	 * @param license License sent by the connecting client
	 * @return boolean true if it can sync, false if not
	 */
	@PostMapping("/connect")
	public ResponseEntity<?> clientConnect(@RequestBody License license) {
		String lowercaseHostId = license.getHostId().toLowerCase();
		// Every connect marks the license activated, and sync starts disabled; for a new key this
		// false is what gets stored and returned.
		license.setCanSync(false);
		license.setActivated(true);

		License l = licenseRepository.findByLicenseKey(license.getLicenseKey());
		license.setHostId(lowercaseHostId);
		if (l == null) {
			// new license, add it to the db
			licenseRepository.save(license);
		} else {
			// existing license: keep its id and sync flag so the row is updated
			license.setId(l.getId());
			// Copying the stored id and flag makes save update the existing row, so a client
			// cannot grant itself sync by sending canSync true.
			license.setCanSync(l.isCanSync());
			licenseRepository.save(license);
		}
		
		logger.info("HostId : {} now connected", license.getHostId());
		// The body is the bare boolean, not the license object.
		return ResponseEntity.ok(license.isCanSync());
	}

}
