/*
 * At startup, builds the factory defaults, saves the languageCode default to the repository if no
 * row with that name exists, then loads all stored settings into the shared Settings cache.
 */
package com.cytatix.rpc.central;

import com.cytatix.rpc.central.db.SettingRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

@Component
public class SettingsLoader implements CommandLineRunner {
    private static final Logger logger = LoggerFactory.getLogger(Settings.class);

    private final SettingRepository settingRepository;
    private final Settings settings;

    @Autowired
    public SettingsLoader(SettingRepository settingRepository, Settings settings) {
        this.settingRepository = settingRepository;
        this.settings = settings;
    }

    @Override
    public void run(String... args) throws Exception {
        Settings.initFactoryDefault();
        // Without a repository, only the in-memory defaults are set up.
        if (settingRepository == null) {
            return;
        }

        if (settingRepository.findByName("languageCode") == null) {
            // initFactoryDefault ran above, so this returns the built default rather than null.
            settingRepository.save(Settings.getFactoryDefault("languageCode"));
        }
        settings.loadSettings(settingRepository);
    }
}
