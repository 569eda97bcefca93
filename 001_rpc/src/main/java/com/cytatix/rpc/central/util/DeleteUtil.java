/*
 * Deletes sites, zones, racks and modules with their dependents, cascading downward: deleteSite
 * calls deleteZone for each zone, deleteZone calls deleteModule for each module and deleteRack for
 * each rack, and deleteRack calls deleteModule for its modules. Every removed entity is first
 * recorded as a DeletedReference with its type, id, name, UUID and its parent's details, then
 * deleted through its repository. Children go before their parent, and a module's connections
 * before the module. Spring builds the bean and the constructor stores it in a static field so
 * callers outside injection can reach it.
 */
package com.cytatix.rpc.central.util;

import com.cytatix.rpc.central.db.Connection;
import com.cytatix.rpc.central.db.ConnectionRepository;
import com.cytatix.rpc.central.db.DeletedReference;
import com.cytatix.rpc.central.db.DeletedReferenceRepository;
import com.cytatix.rpc.central.db.ModuleRepository;
import com.cytatix.rpc.central.db.Rack;
import com.cytatix.rpc.central.db.RackRepository;
import com.cytatix.rpc.central.db.Site;
import com.cytatix.rpc.central.db.SiteRepository;
import com.cytatix.rpc.central.db.ZoneEntity;
import com.cytatix.rpc.central.db.ZoneRepository;
import com.cytatix.rpc.central.enums.ReferenceType;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DeleteUtil {
	private static final Logger logger = LoggerFactory.getLogger(DeleteUtil.class);

	private final ModuleRepository moduleRepository;
	private final ConnectionRepository connectionRepository;
	private final ZoneRepository zoneRepository;
	private final SiteRepository siteRepository;
	private final RackRepository rackRepository;
	private final DeletedReferenceRepository deletedReferenceRepository;

	/**
	 * Set only by the constructor; getInstance returns null until Spring has created the bean.
	 */
	private static DeleteUtil instance = null;

	@Autowired
	private DeleteUtil(ModuleRepository moduleRepository, ConnectionRepository connectionRepository,
			ZoneRepository zoneRepository, SiteRepository siteRepository, RackRepository rackRepository,
			DeletedReferenceRepository deletedReferenceRepository) {
		this.deletedReferenceRepository = deletedReferenceRepository;
		this.moduleRepository = moduleRepository;
		this.connectionRepository = connectionRepository;
		this.zoneRepository = zoneRepository;
		this.siteRepository = siteRepository;
		this.rackRepository = rackRepository;
		instance = this;
	}

	public static DeleteUtil getInstance() {
		return instance;
	}

	/**
	 * Connections referring to the module are removed first, then the deletion is recorded against
	 * the module's zone, then the module itself goes; module.getZone() must be non-null or the
	 * record step throws.
	 */
	public void deleteModule(com.cytatix.rpc.central.db.Module module) {
		// delete the module - but first any connections
		List<Connection> connectionList = connectionRepository.findAllByModule(module);
		if (!connectionList.isEmpty()) {
			connectionRepository.deleteAll(connectionList);
		}

		ZoneEntity zone = module.getZone();
		saveDeletedReference(module.getId(), module.getName(), ReferenceType.MODULE, module.getUuid(),
				zone.getId(), zone.getName(), zone.getUuid());

		moduleRepository.delete(module);
	}

	public void deleteRack(Rack rack) {
		// delete the rack - but first its modules
		List<com.cytatix.rpc.central.db.Module> moduleList = moduleRepository.findAllByRack(rack);
		if (!moduleList.isEmpty()) {
			for (com.cytatix.rpc.central.db.Module module : moduleList) {
				deleteModule(module);
			}
		}

		ZoneEntity zone = rack.getZone();
		saveDeletedReference(rack.getId(), rack.getName(), ReferenceType.RACK, rack.getUuid(),
				zone.getId(), zone.getName(), zone.getUuid());

		rackRepository.delete(rack);
	}

	/**
	 * Modules found directly by zone are deleted before racks, and each rack then deletes the
	 * modules still found by rack; the record names the zone's site as parent.
	 */
	public void deleteZone(ZoneEntity zone) {
		// delete the zone - but first its modules and racks
		List<com.cytatix.rpc.central.db.Module> moduleList = moduleRepository.findAllByZone(zone);
		if (!moduleList.isEmpty()) {
			for (com.cytatix.rpc.central.db.Module module : moduleList) {
				deleteModule(module);
			}
		}

		List<Rack> rackList = rackRepository.findAllByZone(zone);
		if (!rackList.isEmpty()) {
			for (Rack rack : rackList) {
				deleteRack(rack);
			}
		}

		Site site = zone.getSite();
		saveDeletedReference(zone.getId(), zone.getName(), ReferenceType.ZONE, zone.getUuid(),
				site.getId(), site.getName(), site.getUuid());

		zoneRepository.delete(zone);
	}

	public void deleteSite(Site site) {
		// delete site - but first its zones
		List<ZoneEntity> zoneList = zoneRepository.findAllBySite(site);
		if (!zoneList.isEmpty()) {
			for (ZoneEntity zone : zoneList) {
				deleteZone(zone);
			}
		}

		// A site has no parent, so the three parent fields are stored as null.
		saveDeletedReference(site.getId(), site.getName(), ReferenceType.SITE, site.getUuid(), null, null,
				null);

		siteRepository.delete(site);
	}

	/**
	 * Builds one audit row per deleted entity; the date is taken in GMT when the row is built, so
	 * rows from one cascade carry the moment each was written.
	 */
	private void saveDeletedReference(Long id, String name, ReferenceType type, UUID uuid, Long parentId,
			String parentName, UUID parentUuid) {
		DeletedReference deletedReference = new DeletedReference();
		deletedReference.setReferenceId(id);
		deletedReference.setReferenceName(name);
		deletedReference.setReferenceType(type);
		deletedReference.setRefenceUuid(uuid);
		deletedReference.setDateModified(ZonedDateTime.now(ZoneId.of("GMT")));

		deletedReference.setParentId(parentId);
		deletedReference.setParentName(parentName);
		deletedReference.setParentUuid(parentUuid);

		deletedReferenceRepository.save(deletedReference);
	}
}
