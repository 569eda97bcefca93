/*
 * Serves four read-only GET endpoints that list every site, zone, rack and module as flat JSON
 * beans. Each handler loads all rows from its repository, maps each row through getReturnObject
 * and casts the result to the bean type of that endpoint. The mapping replaces parent objects with
 * their ids, so a zone carries siteId, a rack zoneId, and a module zoneId plus rackId when it has
 * a rack. Nothing is paged or filtered, so responses grow with the table.
 */
package com.cytatix.rpc.central.rest;

import com.cytatix.rpc.central.db.Module;
import com.cytatix.rpc.central.db.ModuleRepository;
import com.cytatix.rpc.central.db.Rack;
import com.cytatix.rpc.central.db.RackRepository;
import com.cytatix.rpc.central.db.Site;
import com.cytatix.rpc.central.db.SiteRepository;
import com.cytatix.rpc.central.db.ZoneEntity;
import com.cytatix.rpc.central.db.ZoneRepository;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping(path = "/api")
public class CentralSzrmController {

	private static final Logger logger = LoggerFactory.getLogger(CentralSzrmController.class);

	private final SiteRepository siteRepository;
	private final ZoneRepository zoneRepository;
	private final RackRepository rackRepository;
	private final ModuleRepository moduleRepository;

	protected CentralSzrmController(
		SiteRepository siteRepository,
		ZoneRepository zoneRepository,
		RackRepository rackRepository,
		ModuleRepository moduleRepository
	) {
		this.siteRepository = siteRepository;
		this.zoneRepository = zoneRepository;
		this.rackRepository = rackRepository;
		this.moduleRepository = moduleRepository;
	}

	@GetMapping(path = "/sites")
	public ResponseEntity<?> sites() {
		List<SiteBean> siteBeans = new ArrayList<>();
		// The cast assumes findAll returns a List at runtime; otherwise it throws
		// ClassCastException.
		List<Site> sites = (List<Site>) siteRepository.findAll();

		for (Site site : sites) {
			SiteBean siteBean = (SiteBean) getReturnObject(site);
			siteBeans.add(siteBean);
		}

		// The list is returned as the body even when empty, giving [] for a table with no rows.
		return ResponseEntity.ok(siteBeans);
	}

	@GetMapping(path = "/zones")
	public ResponseEntity<?> zones() {
		List<ZoneEntity> zones = (List<ZoneEntity>) zoneRepository.findAll();
		List<ZoneBean> zonesBean = new ArrayList<>();

		for (ZoneEntity zone : zones) {
			ZoneBean bean = (ZoneBean) getReturnObject(zone);
			zonesBean.add(bean);
		}

		return ResponseEntity.ok(zonesBean);
	}

	@GetMapping(path = "/racks")
	public ResponseEntity<?> racks() {
		List<Rack> racks = (List<Rack>) rackRepository.findAll();
		List<RackBean> rackBeans = new ArrayList<>();

		for (Rack rack : racks) {
			RackBean bean = (RackBean) getReturnObject(rack);
			rackBeans.add(bean);
		}

		return ResponseEntity.ok(rackBeans);
	}

	@GetMapping(path = "/modules")
	public ResponseEntity<?> modules() {
		List<Module> modules = (List<Module>) moduleRepository.findAll();
		List<ModuleBean> moduleBeans = new ArrayList<>();

		for (Module module : modules) {
			ModuleBean bean = (ModuleBean) getReturnObject(module);
			moduleBeans.add(bean);
		}

		return ResponseEntity.ok(moduleBeans);
	}

	/**
	 * Picks the bean by runtime type, testing ZoneEntity, Rack, Module, then Site; any other
	 * object, including null, returns null.
	 */
	private Object getReturnObject(Object src) {
		if (src instanceof ZoneEntity) {
			ZoneBean zoneBean = new ZoneBean();
			zoneBean.setName(((ZoneEntity)src).getName());
			// getSite() is read without a null check, so a zone without a site throws
			// NullPointerException here.
			zoneBean.setSiteId(((ZoneEntity)src).getSite().getId());
			zoneBean.setId(((ZoneEntity)src).getId());

			return zoneBean;
		} else if (src instanceof Rack) {
			RackBean rackBean = new RackBean();
			rackBean.setName(((Rack)src).getName());
			rackBean.setId(((Rack)src).getId());
			// Likewise a rack must have a zone for getZone().getId() to succeed.
			rackBean.setZoneId(((Rack)src).getZone().getId());
			rackBean.setBarcode(((Rack)src).getBarcode());

			return rackBean;
		} else if (src instanceof Module) {
			ModuleBean moduleBean = new ModuleBean();
			moduleBean.setName(((Module)src).getName());
			moduleBean.setId(((Module)src).getId());
			// A module needs a zone too, since getZone() is dereferenced directly.
			moduleBean.setZoneId(((Module)src).getZone().getId());
			moduleBean.setBarcode(((Module)src).getBarcode());

			// The rack is optional: without one, rackId stays null in the JSON.
			if (((Module)src).getRack() != null) {
				moduleBean.setRackId(((Module)src).getRack().getId());
			}

			return moduleBean;
		} else if (src instanceof Site) {
			SiteBean siteBean = new SiteBean();
			siteBean.setName(((Site)src).getName());
			siteBean.setId(((Site)src).getId());

			return siteBean;
		}

		return null;
	}

	/**
	 * JSON shape for a site: id and name only.
	 */
	private static class SiteBean {
		Long id;
		String name;

		public Long getId() {
			return id;
		}

		public void setId(Long id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	/**
	 * JSON shape for a zone; siteId stands in for the site object.
	 */
	private static class ZoneBean {
		Long id;
		Long siteId;
		String name;

		public Long getId() {
			return id;
		}

		public void setId(Long id) {
			this.id = id;
		}

		public Long getSiteId() {
			return siteId;
		}

		public void setSiteId(Long siteId) {
			this.siteId = siteId;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	/**
	 * JSON shape for a rack, with its parent zone reduced to zoneId.
	 */
	private static class RackBean {
		Long id;
		Long zoneId;
		String name;
		String barcode;

		public Long getId() {
			return id;
		}

		public void setId(Long id) {
			this.id = id;
		}

		public Long getZoneId() {
			return zoneId;
		}

		public void setZoneId(Long zoneId) {
			this.zoneId = zoneId;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getBarcode() {
			return barcode;
		}

		public void setBarcode(String barcode) {
			this.barcode = barcode;
		}
	}

	/**
	 * JSON shape for a module; rackId is null for modules not in a rack.
	 */
	private static class ModuleBean {
		Long id;
		Long zoneId;
		Long rackId;
		String name;
		String barcode;

		public Long getId() {
			return id;
		}

		public void setId(Long id) {
			this.id = id;
		}

		public Long getZoneId() {
			return zoneId;
		}

		public void setZoneId(Long zoneId) {
			this.zoneId = zoneId;
		}

		public Long getRackId() {
			return rackId;
		}

		public void setRackId(Long rackId) {
			this.rackId = rackId;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getBarcode() {
			return barcode;
		}

		public void setBarcode(String barcode) {
			this.barcode = barcode;
		}
	}
}
