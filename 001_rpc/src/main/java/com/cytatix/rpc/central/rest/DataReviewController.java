/*
 * Serves the data review screen, covering attribute references, selections and data views. It
 * lists every selectable attribute in the reference table, and reads or replaces the set of
 * attributes the current user has selected. It also fetches a data view built from those
 * selections. Each per-user endpoint finds the caller by lowercasing the authenticated user name
 * and matching it against stored emails. Selections are stored as rows linking that user to a
 * reference-table entry, and ProcessDataView later reads them back through the same repository.
 */
package com.cytatix.rpc.central.rest;

import com.cytatix.rpc.central.authentication.User;
import com.cytatix.rpc.central.authentication.UserRepository;
import com.cytatix.rpc.central.db.PraAttributeRef;
import com.cytatix.rpc.central.db.PraAttributeRefRepository;
import com.cytatix.rpc.central.db.PraSelected;
import com.cytatix.rpc.central.db.PraSelectedRepository;
import com.cytatix.rpc.central.dr.DataView;
import com.cytatix.rpc.central.dr.DataViewParam;
import com.cytatix.rpc.central.dr.PraAttribute;
import com.cytatix.rpc.central.dr.ProcessDataView;
import com.cytatix.rpc.central.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Controller to handle views for data review.  Users are allowed to select
 * various attributes.  This information is then used to look up specific data elements.
 * 
 * /api/
 */
@Controller
@RequestMapping("/api")
public class DataReviewController {
	
	/*
	 * Logger
	 */
	private static final Logger logger = LoggerFactory.getLogger(DataReviewController.class);

	// constant for this end point
	private final String endPoint = "/dr";
	
	// Injected repositories
	private final PraAttributeRefRepository praAttributeRefRepository;
	private final PraSelectedRepository praSelectedRepository;
	private final UserRepository userRepository;

	/**
	 * Constructor (Spring will inject all repositories)
	 */
	@Autowired
	protected DataReviewController(PraAttributeRefRepository praAttributeRefRepository,
			PraSelectedRepository praSelectedRepository,
			UserRepository userRepository) {
		this.praAttributeRefRepository = praAttributeRefRepository;
		this.praSelectedRepository = praSelectedRepository;
		this.userRepository = userRepository;
	}
	
	//-------------------------------------------------------
	// GET requests
	//-------------------------------------------------------
	
	/**
	 * Endpoint to get a list of potential attributes to show in the DATA Review tab
	 * 
	 * Method:  GET
	 * URL:  /api/dr/pra
	 * Request Body:  None
	 * 
	 * @return An array of descriptions and IDs
	 */
	@GetMapping({ endPoint + "/pra"})
	public ResponseEntity<?> getPraAttributes() {
		// Allocate and set return List
		List<PraAttribute> attributes = new ArrayList<PraAttribute>();

		//  Gather a list of attribute names FROM the DB (must be ordered for consistency)
		List<PraAttributeRef> attributeRefs = praAttributeRefRepository.findAllOrderByAttributeId();
		// A null result yields an empty JSON array rather than an error.
		if (attributeRefs != null) {
			for (PraAttributeRef ref : attributeRefs) {
				// Only the id and name are copied, and the repository's ordering by attribute id
				// carries through to the response.
				PraAttribute attribute = new PraAttribute(ref.getAttributeId(), ref.getAttributeName());
				attributes.add(attribute);
			}
		}
		
		// finally, send a List of Attribute found in the DB (or an empty list if none)
		return ResponseEntity.ok(attributes);
	}
	
	/**
	 * Helper class for Spring to return a JSON formatted response
	 * for selected attributes info
	 *
	 */
	private static class PraSelectedResponse {
		/**
		 * Pairs the user's id with the attributes they chose; the read and replace endpoints both
		 * return this shape.
		 */
		private Long userId;
		private List<PraAttribute> attributes;
		/**
		 * @return the userId
		 */
		public Long getUserId() {
			return userId;
		}
		/**
		 * @param userId the userId to set
		 */
		public void setUserId(Long userId) {
			this.userId = userId;
		}
		/**
		 * @return the attributes
		 */
		public List<PraAttribute> getAttributes() {
			return attributes;
		}
		/**
		 * @param attributes the attributes to set
		 */
		public void setAttributes(List<PraAttribute> attributes) {
			this.attributes = attributes;
		}
	}

	/**
	 * Get the selected attributes for the current user
	 * 
	 * @return User Id and an array of description
	 */
	@GetMapping(value = { endPoint + "/pra/selected" })
	public ResponseEntity<?> getUserPraSelectedAttributes() {
		// Get user ID based on security token
		UserDetails userDetails = (UserDetails)SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		// The caller must match a stored email after lowercasing; if none matches, user is null
		// and user.getId() below throws.
		User user = userRepository.findByLowerCaseEmail(userDetails.getUsername().toLowerCase());
		
		// use the user to look up attributes selected
		List<PraSelected> praSelectedList = praSelectedRepository.findByUser(user);
		
		// allocate return list of attributes
		List<PraAttribute> praAttributeList = new ArrayList<PraAttribute>();

		// if a list was found
        if (praSelectedList != null) {
        	// for each item in the list
            for (PraSelected praSelected : praSelectedList) {
            	// create a description object
                PraAttribute attribute = new PraAttribute(praSelected.getPraAttribute().getAttributeId(),
                    praSelected.getPraAttribute().getAttributeName());
                // add it to the list
                praAttributeList.add(attribute);
            }
        }
		
        // set response info and send
		PraSelectedResponse response = new PraSelectedResponse();
		response.setUserId(user.getId());
		response.setAttributes(praAttributeList);
		
		return ResponseEntity.ok(response);
	}
	
	/**
	 * Save the attributes selected for a given user and return same set of objects on success
	 * 
	 * @return A list of descriptions for easy display back to the user in UI
	 */
	@PutMapping(value = { endPoint + "/pra/selected" })
	public ResponseEntity<?> setPraSelectedAttributes(@RequestBody List<PraAttribute> attributes) {
		// Get the requester info (name and ID)
		UserDetails userDetails = (UserDetails)SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		// The same lookup by lowercased user name as the read endpoint, so both resolve the caller
		// to the same user.
		User user = userRepository.findByLowerCaseEmail(userDetails.getUsername().toLowerCase());
		
		// kill the current DB entries
		praSelectedRepository.deleteByUser(user);
		
		// for each Attribute sent to us
		for (PraAttribute attribute : attributes) {
			// get the Attribute Reference table ID for that attribute
			PraAttributeRef ref = praAttributeRefRepository.findByAttributeId(attribute.getId());
			// Ids with no reference-table entry are skipped without error, so they are never
			// stored.
			if (ref != null) {
				PraSelected praSelected = new PraSelected();
				praSelected.setUser(user);
				praSelected.setPraAttribute(ref);
				// the Selected table stores a reference to the ref table ID for each user
				praSelectedRepository.save(praSelected);
			}
		}
		
		// build the JSON format result to send back to the user
		PraSelectedResponse response = new PraSelectedResponse();
		response.setUserId(user.getId());
		// The response echoes the request body as sent, so it can include ids that were skipped
		// above and not saved.
		response.setAttributes(attributes);
		return ResponseEntity.ok(response);
	}


	
	// --------------------------------------------------------------
	// POST requests
	// --------------------------------------------------------------

	/**
	 * Endpoint to fetch the data view for the given parameters
	 * @param param Parameters from the UI
	 * @return The fetched data view
	 */
	@PostMapping(value = { "/dr/view" })
	public ResponseEntity<?> getDataReview(@RequestBody DataViewParam param) {
		// start by getting a processor class for this view
		// this is needed as our first task is to find the selected PRA attributes configured
		// by the user
		UserDetails userDetails = (UserDetails)SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		// The user is needed first because the processor starts from that user's saved attribute
		// selections.
		User user = userRepository.findByLowerCaseEmail(userDetails.getUsername().toLowerCase());
		
		// A new processor is built per request around this user and the selection repository; it
		// keeps no state between calls.
		ProcessDataView processDataView = new ProcessDataView(user, praSelectedRepository);
		String hostname = AppUtils.getHostName();
		String resource_url = "https://" + hostname + "/api/dr/view";
		
		// fetch the view for the given parameters
		DataView dataView = processDataView.fetchDataView(param, resource_url);
				
		// The DataView is returned as the JSON body exactly as the processor built it.
		return ResponseEntity.ok(dataView);
	}
}
