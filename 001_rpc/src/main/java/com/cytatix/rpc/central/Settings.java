/*
 * Keeps application settings in static maps shared across all instances: factory defaults, filled
 * once on first use, and a cache of stored settings keyed by name. loadSettings copies repository
 * rows into the cache, and saveSettings writes a list and then reloads it.
 */
package com.cytatix.rpc.central;

import com.cytatix.rpc.central.db.Setting;
import com.cytatix.rpc.central.db.SettingRepository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class Settings {
    private static final Logger logger = LoggerFactory.getLogger(Settings.class);

    /**
     * Static, so the defaults and cache are visible through the class without a Spring bean.
     */
    private static Map<String, Setting> factoryDefault = new HashMap<>();
    private static Map<String, Setting> settings = new HashMap<>();
    private static boolean settingsInitialized = false;

    private final SettingRepository settingRepository;

    @Autowired
    public Settings(SettingRepository settingRepository) {
        this.settingRepository = settingRepository;
    }

    /**
     * Entries are added or overwritten by name but the map is never cleared, so a setting removed
     * from the database stays cached; the local list shadows the static field, hence the
     * Settings.settings qualifier.
     */
    public void loadSettings(SettingRepository settingRepository) {
        List<Setting> settings = settingRepository.findAll();
        for (Setting setting : settings) {
            Settings.settings.put(setting.getName(), setting);
        }
    }

    public void saveSettings(List<Setting> settingList) {
        settingRepository.saveAll(settingList);
        loadSettings(settingRepository);
    }

    /**
     * The flag makes later calls no-ops, so languageCode is put into the defaults only once.
     */
    public static void initFactoryDefault() {
        if (settingsInitialized) {
            return;
        }
        logger.info("Initializing factory defaults ...");
        factoryDefault.put("languageCode", new Setting("languageCode", ""));
        logger.info("Factory defaults are initialized ...");
        settingsInitialized = true;
    }

    /**
     * Fills the defaults on first use; a name without a default returns null.
     */
    public static Setting getFactoryDefault(String settingName) {
        if (!settingsInitialized) {
            initFactoryDefault();
        }
        return factoryDefault.get(settingName);
    }

    /**
     * Returns the live map, so changes made by a caller alter the shared defaults.
     */
    public static Map<String, Setting> getFactoryDefaults() {
        return factoryDefault;
    }
}
