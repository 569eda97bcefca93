/*
 * Provides HTTP endpoints under /api/licenses that list licenses, change a license's sync flag,
 * delete one license or delete many by id, all through LicenseRepository. Listing and patching
 * first recompute each license's expired flag from its expiry date with Expired.isExpired. The
 * listing maps entities to LicenseData, while the patch returns the saved entity itself. Each
 * action logs the authenticated user's name, and an unknown id comes back as an ApiError in a 200
 * body.
 */
package com.cytatix.rpc.central.rest;

import com.cytatix.rpc.central.Error.ApiError;
import com.cytatix.rpc.central.db.License;
import com.cytatix.rpc.central.db.LicenseRepository;
import com.cytatix.rpc.central.util.Expired;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/api")
public class LicenseController {

    private static final Logger logger = LoggerFactory.getLogger(LicenseController.class);
    private final LicenseRepository licenseRepository;
    /**
     * It can be used inside the mapping annotations because it is a final String set from a
     * literal, which makes it a compile-time constant.
     */
    private final String endPoint = "/licenses";

    public LicenseController(LicenseRepository licenseRepository) {
        this.licenseRepository = licenseRepository;
    }

    // GET /api/licenses
    @GetMapping(endPoint)
    public ResponseEntity<?> getLicenses() {
        List<LicenseData> licenseDataList = new ArrayList<>();
        List<License> licenseList = getAllLicenses();

        for (License license : licenseList) {
            // The expired flag is refreshed only on the loaded objects for this response; the
            // listing never saves it back.
            license.setExpired(Expired.isExpired(license.getExpiryDate()));
            LicenseData licenseData = mapLicense2LicenseData(license);
            licenseDataList.add(licenseData);
        }

        logger.info("All licenses data was access by {} ", SecurityContextHolder.getContext().getAuthentication().getName());
        return ResponseEntity.ok().body(licenseDataList);
    }

    // PATCH /api/licenses/id
    @PatchMapping(endPoint + "/{id}")
    public ResponseEntity<?> updateLicense(@PathVariable Long id, @RequestBody PatchParam param) {
        Optional<License> optional = licenseRepository.findById(id);
        if (optional.isPresent()) {
            License license = optional.get();
            // canSync is replaced with whatever the body carries, so a body without canSync passes
            // null. The expired flag is recomputed in the same save.
            license.setCanSync(param.getCanSync());
            license.setExpired(Expired.isExpired(license.getExpiryDate()));
            licenseRepository.save(license);

            logger.info("License: {} - {} was edit by {} ", id, license.getLicenseKey(), SecurityContextHolder.getContext().getAuthentication().getName());
            // Returns the entity, not a LicenseData, so the JSON shape follows License's own
            // getters.
            return ResponseEntity.ok(license);
        }

        ApiError ae = new ApiError(ApiError.NOT_FOUND, "Not Found", "License Not Found");
        return ResponseEntity.ok(ae);
    }

    // DELETE /api/licenses/id
    @DeleteMapping(endPoint + "/{id}")
    public ResponseEntity<?> deleteLicense(@PathVariable Long id) {
        Optional<License> optional = licenseRepository.findById(id);
        if (optional.isPresent()) {
            License license = optional.get();
            licenseRepository.delete(license);

            logger.info("License: {} - {} was deleted by {} ", id, license.getLicenseKey(), SecurityContextHolder.getContext().getAuthentication().getName());
            // Success is signalled by the literal string "{}" as the body.
            return ResponseEntity.ok("{}");
        }
        ApiError ae = new ApiError(ApiError.NOT_FOUND, "Not Found", "License Not Found");
        return ResponseEntity.ok(ae);
    }

    // POST /api/licenses/delete
    @PostMapping(endPoint + "/delete")
    public ResponseEntity<?> deleteAllLicenses(@RequestBody DeleteAllParam deleteAllParam) {
        // Deletes each id in the body's list; the type field of the body is not read here.
        licenseRepository.deleteAllById(deleteAllParam.getIds());

        logger.info("All licenses was deleted by {} ", SecurityContextHolder.getContext().getAuthentication().getName());
        return ResponseEntity.ok("{}");
    }


    /**
     * Renames fields on the way out: expiryDate becomes expireOn and dateActivated becomes
     * activateOn. Because of the getter names, the flags appear in JSON as isActivated and
     * isExpired.
     */
    private LicenseData mapLicense2LicenseData(License license) {
        LicenseData licenseData = new LicenseData();
        licenseData.setLicenseKey(license.getLicenseKey());
        licenseData.setExpireOn(license.getExpiryDate());
        licenseData.setActivated(license.getActivated());
        licenseData.setFirstName(license.getFirstName());
        licenseData.setLastName(license.getLastName());
        licenseData.setHostId(license.getHostId());
        licenseData.setEmail(license.getEmail());
        licenseData.setLicenseType(license.getLicenseType());
        licenseData.setCanSync(license.isCanSync());
        licenseData.setActivateOn(license.getDateActivated());
        licenseData.setExpired(license.getExpired());
        licenseData.setId(license.getId());
        return licenseData;
    }

    /**
     * Copies the repository's Iterable result into a list so the caller can loop over it and
     * return it.
     */
    private List<License> getAllLicenses() {
        List<License> licenses = new ArrayList<>();
        licenseRepository.findAll().forEach(licenses::add);
        return licenses;
    }

    /**
     * canSync is a Boolean rather than a boolean, so a body without it reads as null instead of
     * false.
     */
    static class PatchParam {
        Boolean canSync;

        public Boolean getCanSync() {
            return canSync;
        }

        public void setCanSync(Boolean canSync) {
            this.canSync = canSync;
        }
    }

    /**
     * Body for bulk delete: ids lists the licenses to remove.
     */
    static class DeleteAllParam {
        private String type;
        private List<Long> ids;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public List<Long> getIds() {
            return ids;
        }

        public void setIds(List<Long> ids) {
            this.ids = ids;
        }
    }

    /**
     * Response view of a License. Jackson takes its JSON names from the getters, so getIsActivated
     * and getIsExpired produce isActivated and isExpired.
     */
    static class LicenseData {
        private Long id;
        private UUID licenseKey;
        private String firstName;
        private String lastName;
        private String hostId;
        private Date activateOn, expireOn;
        private String email, licenseType;
        private Boolean canSync, isActivated, isExpired;

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public UUID getLicenseKey() {
            return licenseKey;
        }

        public void setLicenseKey(UUID licenseKey) {
            this.licenseKey = licenseKey;
        }

        public String getFirstName() {
            return firstName;
        }

        public void setFirstName(String firstName) {
            this.firstName = firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public void setLastName(String lastName) {
            this.lastName = lastName;
        }

        public String getHostId() {
            return hostId;
        }

        public void setHostId(String hostId) {
            this.hostId = hostId;
        }

        public Date getActivateOn() {
            return activateOn;
        }

        public void setActivateOn(Date activateOn) {
            this.activateOn = activateOn;
        }

        public Date getExpireOn() {
            return expireOn;
        }

        public void setExpireOn(Date expireOn) {
            this.expireOn = expireOn;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getLicenseType() {
            return licenseType;
        }

        public void setLicenseType(String licenseType) {
            this.licenseType = licenseType;
        }

        public Boolean getCanSync() {
            return canSync;
        }

        public void setCanSync(Boolean canSync) {
            this.canSync = canSync;
        }

        public Boolean getIsActivated() {
            return isActivated;
        }

        public void setActivated(Boolean isActivated) {
            this.isActivated = isActivated;
        }

        public Boolean getIsExpired() {
            return isExpired;
        }

        public void setExpired(Boolean expired) {
            isExpired = expired;
        }
    }

}
