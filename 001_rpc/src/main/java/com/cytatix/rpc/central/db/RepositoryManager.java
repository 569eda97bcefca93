/*
 * Holds the application's repositories, DataSource and JdbcTemplate as one Spring component, and
 * also publishes that instance through a static getter so code Spring does not wire can reach them
 * too. Spring creates the bean, whose constructor stores itself in the static field, and then
 * calls each @Autowired setter to fill the matching field. Getters only return what was injected
 * and nothing is created or checked here, so a getter returns null until its setter has run.
 */
package com.cytatix.rpc.central.db;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class RepositoryManager {

    /**
     * Static handle to the bean. It is null until Spring runs the constructor, and afterwards
     * holds whatever was stored last, since setRepositoryManager can replace it.
     */
    private static RepositoryManager repositoryManager = null;
    private NoteRepository noteRepository;
    private ModuleRepository moduleRepository;
    private ZoneRepository zoneRepository;
    private ConnectionRepository connectionRepository;
    private SettingRepository settingRepository;
    private SiteRepository siteRepository;
    private QcMasterRepository qcMasterRepository;
    private QcAttributeRepository qcAttributeRepository;
    private PraAttributeRefRepository praAttributeRefRepository;
    private DataSource dataSource;
    private JdbcTemplate jdbcTemplate;
    private AppVersionRepository appVersionRepository;
    private RackRepository rackRepository;

    private RepositoryManager() {
        repositoryManager = this;
    }

    /**
     * Returns null if called before the Spring context has built the bean.
     */
    public static RepositoryManager getRepositoryManager() {
        return repositoryManager;
    }

    public final NoteRepository getNoteRepository() {
        return noteRepository;
    }


    @Autowired
    public void setNoteRepository(NoteRepository noteRepository) {
        this.noteRepository = noteRepository;
    }

    public final ModuleRepository getModuleRepository() {
        return moduleRepository;
    }


    @Autowired
    public void setModuleRepository(ModuleRepository moduleRepository) {
        this.moduleRepository = moduleRepository;
    }

    public final ZoneRepository getZoneRepository() {
        return zoneRepository;
    }

    @Autowired
    public void setZoneRepository(ZoneRepository zoneRepository) {
        this.zoneRepository = zoneRepository;
    }

    public final ConnectionRepository getConnectionRepository() {
        return connectionRepository;
    }

    @Autowired
    public void setConnectionRepository(ConnectionRepository connectionRepository) {
        this.connectionRepository = connectionRepository;
    }

    @Autowired
    public void setSettingRepository(SettingRepository settingRepository) {
        this.settingRepository = settingRepository;
    }

    public final SettingRepository getSettingRepository() {
        return settingRepository;
    }

    @Autowired
    public void setSiteRepository(SiteRepository siteRepository) {
        this.siteRepository = siteRepository;
    }

    public final SiteRepository getSiteRepository() {
        return siteRepository;
    }

    public QcMasterRepository getQcMasterRepository() {
        return qcMasterRepository;
    }

    @Autowired
    public void setQcMasterRepository(QcMasterRepository qcMasterRepository) {
        this.qcMasterRepository = qcMasterRepository;
    }

    public QcAttributeRepository getQcAttributeRepository() {
        return qcAttributeRepository;
    }

    @Autowired
    public void setQcAttributeRepository(QcAttributeRepository qcAttributeRepository) {
        this.qcAttributeRepository = qcAttributeRepository;
    }

    public PraAttributeRefRepository getPraAttributeRefRepository() {
        return praAttributeRefRepository;
    }

    @Autowired
    public void setPraAttributeRefRepository(PraAttributeRefRepository praAttributeRefRepository) {
        this.praAttributeRefRepository = praAttributeRefRepository;
    }

    /**
     * The raw DataSource and JdbcTemplate sit beside the repositories so callers can issue SQL
     * without a repository interface.
     */
    public DataSource getDataSource() {
        return dataSource;
    }

    @Autowired
    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public JdbcTemplate getJdbcTemplate() {
        return jdbcTemplate;
    }

    @Autowired
    public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Overwrites the handle the constructor set. Passing null makes getRepositoryManager return
     * null until a new instance is stored.
     */
    public static void setRepositoryManager(RepositoryManager repositoryManager) {
        RepositoryManager.repositoryManager = repositoryManager;
    }

    public AppVersionRepository getAppVersionRepository() {
        return appVersionRepository;
    }

    @Autowired
    public void setAppVersionRepository(AppVersionRepository appVersionRepository) {
        this.appVersionRepository = appVersionRepository;
    }

    @Autowired
    public void setRackRepository(RackRepository rackRepository) {
        this.rackRepository = rackRepository;
    }

    public RackRepository getRackRepository() {
        return rackRepository;
    }
}
