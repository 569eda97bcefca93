/*
 * Builds one JSON snapshot for the dashboard by querying each repository for a count and reading
 * this machine's host name and address. It also reads the logged-in user count and the configured
 * version and build number. It counts the distinct clients that synced in the last 24 hours. The
 * private nested classes exist only to shape that JSON: Response holds the host fields plus one
 * object each for structure counts, license counts and user figures. Every call runs the queries
 * again, and nothing is cached between requests.
 */
package com.cytatix.rpc.central.rest;

import com.cytatix.rpc.central.db.ConnectionRepository;
import com.cytatix.rpc.central.db.LicenseRepository;
import com.cytatix.rpc.central.db.ModuleRepository;
import com.cytatix.rpc.central.db.RackRepository;
import com.cytatix.rpc.central.db.SiteRepository;
import com.cytatix.rpc.central.db.SyncHistoryRepository;
import com.cytatix.rpc.central.db.ZoneRepository;
import com.cytatix.rpc.central.security.LoggedUsers;
import com.cytatix.rpc.central.util.BuildProperties;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * REST endpoint to return various data to be displayed on the dashboard
 * 
 */
@Controller
@RequestMapping("/api/central")
public class DashboardController {
	/*
	 * Logger
	 */
	private static final Logger logger = LoggerFactory.getLogger(DashboardController.class);
	
	// Injected repositories and Version number from the configuration
	private final LicenseRepository licenseRepository;
	private final ConnectionRepository connectionRepository;
	private final ModuleRepository moduleRepository;
	private final RackRepository rackRepository;
	private final ZoneRepository zoneRepository;
	private final SiteRepository siteRepository;
	private final BuildProperties buildProperties;
	private final SyncHistoryRepository syncHistoryRepository;
	/**
	 * Filled by field injection from the rapididpc.version property after construction; with no
	 * default given, a missing property stops the bean from being created.
	 */
	@Value("${rapididpc.version}")
	private String version;

	/**
	 * Constructor (Spring will inject all repositories)
	 */
	@Autowired
	public DashboardController(LicenseRepository licenseRepository,
			ConnectionRepository connectionRepository,
			ModuleRepository moduleRepository,
			RackRepository rackRepository, 
			ZoneRepository zoneRepository,
			SiteRepository siteRepository,
			BuildProperties buildProperties,
			SyncHistoryRepository syncHistoryRepository) {
		this.licenseRepository = licenseRepository;
		this.connectionRepository = connectionRepository;
		this.moduleRepository = moduleRepository;
		this.rackRepository = rackRepository;
		this.zoneRepository = zoneRepository;
		this.siteRepository = siteRepository;
		this.buildProperties = buildProperties;
		this.syncHistoryRepository = syncHistoryRepository;
	}

	/**
	 * Endpoint to return all the data on the JSON response to be formatted into the dashboard.
	 * 
	 * Data required on the dashboard:
	 * 
	 * Basic info about this node (name and IP address)
	 * Number Sites, Zones, Racks, Modules, and Connections
	 * # Active and Inactive Licenses
	 * # nodes synced in the past 24 hours
	 * # Users logged in
	 * 
	 * @return Various totals for the dashboard.
	 */
	@GetMapping("/dashboard")
	public ResponseEntity<?> getDashboard() {
		// Fields never set stay null and appear as null in the JSON.
		Response response = new Response();

		// If the local host cannot be resolved, the error is only logged, and the dashboard is
		// still returned with name and address null.
		try {
			InetAddress localHost = InetAddress.getLocalHost();
			response.setAddress(localHost.getHostAddress());
			response.setName(localHost.getHostName());
		} catch (UnknownHostException e) {
			logger.error(e.getMessage(), e);
		}

		Structures structures = new Structures();
		// Each count is a separate repository query, so the totals are not taken from one
		// consistent snapshot.
		structures.setNumConnections( connectionRepository.countConnections());
		structures.setNumModules( moduleRepository.countModules());
		structures.setNumRacks(rackRepository.countRacks());
		structures.setNumZones( zoneRepository.countZones());
		structures.setNumSites( siteRepository.countSites());
		response.setStructures(structures);

		Licenses licenses = new Licenses();
		// Licenses whose sync flag is set count as active.
		licenses.setNumActive( licenseRepository.countAllCanSync());
		// Inactive is all licenses minus the active ones. For example, 10 stored with 7 able to
		// sync gives 3 inactive.
		licenses.setNumInactive( licenseRepository.countAllLicense().intValue()
				- licenseRepository.countAllCanSync().intValue() );

		LoggUsers users = new LoggUsers();
		// Read from a static counter on LoggedUsers rather than from a repository.
		users.setNumUsersLoggedIn(LoggedUsers.getLoggedUserCount());

		// The users object is attached before its sync count is filled in further down; the
		// response keeps the same reference, so that later value still appears in the JSON.
		response.setUsers(users);
		response.setLicenses(licenses);
		response.setVersion(version);
		response.setBuildNumber(buildProperties.getBuildNumber());

		long day = 24L*60L*60L*1000L;
		// The window is the 24 hours before the current time, computed in GMT so the server's own
		// zone does not shift it.
		ZonedDateTime yesterday = ZonedDateTime.now(ZoneId.of("GMT")).minusHours(24);

		ZonedDateTime today = ZonedDateTime.now(ZoneId.of("GMT"));
		// The query returns one client id per matching history entry, so the same client can
		// appear more than once.
		List<UUID> clientIds = syncHistoryRepository.findLastByDatePeriodBetween(yesterday, today);
		// A set removes the repeats. For example, ids [A, A, B] become {A, B} and yield a count of
		// 2 nodes.
		Set<UUID> set = new HashSet<UUID>(clientIds);

		users.setNumNodesWithSyncInPast24Hours(set.size());

		return ResponseEntity.ok(response);
	}

	/*
	 * A set of private nested classes to represent a group of data.  This is what will be sent
	 * back to the client.
	 */
	private static class Response {
		private String name;
		private String address;
		private Structures structures;
		private Licenses licenses;
		private LoggUsers users;
		private String version;
		private String buildNumber;
		
		/**
		 * @return the name
		 */
		public String getName() {
			return name;
		}
		/**
		 * @param name the name to set
		 */
		public void setName(String name) {
			this.name = name;
		}
		/**
		 * @return the address
		 */
		public String getAddress() {
			return address;
		}
		/**
		 * @param address the address to set
		 */
		public void setAddress(String address) {
			this.address = address;
		}
		/**
		 * @return the structures
		 */
		public Structures getStructures() {
			return structures;
		}
		/**
		 * @param structures the structures to set
		 */
		public void setStructures(Structures structures) {
			this.structures = structures;
		}
		/**
		 * @return the licenses
		 */
		public Licenses getLicenses() {
			return licenses;
		}
		/**
		 * @param licenses the licenses to set
		 */
		public void setLicenses(Licenses licenses) {
			this.licenses = licenses;
		}
		/**
		 * @return the users
		 */
		public LoggUsers getUsers() {
			return users;
		}
		/**
		 * @param users the users to set
		 */
		public void setUsers(LoggUsers users) {
			this.users = users;
		}
		/**
		 * @return the version
		 */
		public String getVersion() {
			return version;
		}
		/**
		 * @param version the version to set
		 */
		public void setVersion(String version) {
			this.version = version;
		}
		/**
		 * @return the buildNumber
		 */
		public String getBuildNumber() {
			return buildNumber;
		}
		/**
		 * @param buildNumber the buildNumber to set
		 */
		public void setBuildNumber(String buildNumber) {
			this.buildNumber = buildNumber;
		}


	}

	/**
	 * Counts of the physical hierarchy: sites, zones, racks, modules and connections, each filled
	 * from its own repository.
	 */
	private static class Structures {
		private Integer numSites;
		private Integer numZones;
		private Integer numRacks;
		private Integer numModules;
		private Integer numConnections;

		/**
		 * @return the numSites
		 */
		public Integer getNumSites() {
			return numSites;
		}
		/**
		 * @param numSites the numSites to set
		 */
		public void setNumSites(Integer numSites) {
			this.numSites = numSites;
		}
		/**
		 * @return the numZones
		 */
		public Integer getNumZones() {
			return numZones;
		}
		/**
		 * @param numZones the numZones to set
		 */
		public void setNumZones(Integer numZones) {
			this.numZones = numZones;
		}
		/**
		 * @return the numRacks
		 */
		public Integer getNumRacks() {
			return numRacks;
		}
		/**
		 * @param numRacks the numRacks to set
		 */
		public void setNumRacks(Integer numRacks) {
			this.numRacks = numRacks;
		}
		/**
		 * @return the numModules
		 */
		public Integer getNumModules() {
			return numModules;
		}
		/**
		 * @param numModules the numModules to set
		 */
		public void setNumModules(Integer numModules) {
			this.numModules = numModules;
		}
		/**
		 * @return the numConnections
		 */
		public Integer getNumConnections() {
			return numConnections;
		}
		/**
		 * @param numConnections the numConnections to set
		 */
		public void setNumConnections(Integer numConnections) {
			this.numConnections = numConnections;
		}

	}

	/**
	 * Both fields are derived from the license table's sync flag; they are not stored values.
	 */
	private static class Licenses {
		private Integer numActive;
		private Integer numInactive;
		
		/**
		 * @return the numActive
		 */
		public Integer getNumActive() {
			return numActive;
		}
		/**
		 * @param numActive the numActive to set
		 */
		public void setNumActive(Integer numActive) {
			this.numActive = numActive;
		}
		/**
		 * @return the numInactive
		 */
		public Integer getNumInactive() {
			return numInactive;
		}
		/**
		 * @param numInactive the numInactive to set
		 */
		public void setNumInactive(Integer numInactive) {
			this.numInactive = numInactive;
		}

	}

	/**
	 * Groups the logged-in user count with the number of distinct nodes that synced in the window,
	 * despite holding node data.
	 */
	private static class LoggUsers {
		private Integer numNodesWithSyncInPast24Hours;
		private Integer numUsersLoggedIn;
		
		/**
		 * @return the numNodesWithSyncInPast24Hours
		 */
		public Integer getNumNodesWithSyncInPast24Hours() {
			return numNodesWithSyncInPast24Hours;
		}
		/**
		 * @param numNodesWithSyncInPast24Hours the numNodesWithSyncInPast24Hours to set
		 */
		public void setNumNodesWithSyncInPast24Hours(
				Integer numNodesWithSyncInPast24Hours) {
			this.numNodesWithSyncInPast24Hours = numNodesWithSyncInPast24Hours;
		}
		/**
		 * @return the numUsersLoggedIn
		 */
		public Integer getNumUsersLoggedIn() {
			return numUsersLoggedIn;
		}
		/**
		 * @param numUsersLoggedIn the numUsersLoggedIn to set
		 */
		public void setNumUsersLoggedIn(Integer numUsersLoggedIn) {
			this.numUsersLoggedIn = numUsersLoggedIn;
		}

	}


}
