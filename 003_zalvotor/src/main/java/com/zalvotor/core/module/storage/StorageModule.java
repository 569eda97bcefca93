/*
 * Gives access to the data access objects and runs Hibernate work for auth data and users.
 * initialize() creates one DAO of each kind, held for the module's life, and the getters return
 * null before it runs. cache() writes a list of DTOs to a CacheDAO, but only when the list holds a
 * newer updatedAt than the store. Each auth-data and user method takes the session factory's
 * current session and makes a new DAO bound to it. It does the work in one transaction, and on any
 * exception it rolls back, prints the stack trace and returns null, or returns nothing.
 */
package com.zalvotor.core.module.storage;

import com.zalvotor.core.ApplicationContext;
import com.zalvotor.core.model.AbstractEntity;
import com.zalvotor.core.model.AuthDataEntity;
import com.zalvotor.core.model.UserEntity;
import com.zalvotor.core.module.AbstractModule;
import com.zalvotor.core.module.storage.dao.AuthDataDAO;
import com.zalvotor.core.module.storage.dao.BundleDAO;
import com.zalvotor.core.module.storage.dao.CacheDAO;
import com.zalvotor.core.module.storage.dao.CountryDAO;
import com.zalvotor.core.module.storage.dao.CurrencyDAO;
import com.zalvotor.core.module.storage.dao.CustomerDAO;
import com.zalvotor.core.module.storage.dao.DeliverableDAO;
import com.zalvotor.core.module.storage.dao.DeliverableTypeDAO;
import com.zalvotor.core.module.storage.dao.DeliverableTypeMappingDAO;
import com.zalvotor.core.module.storage.dao.InstanceDAO;
import com.zalvotor.core.module.storage.dao.MemberDAO;
import com.zalvotor.core.module.storage.dao.MembershipDAO;
import com.zalvotor.core.module.storage.dao.PropertyDAO;
import com.zalvotor.core.module.storage.dao.UserDAO;
import com.zalvotor.core.module.storage.db.HibernateUtil;
import com.zalvotor.logging.Log;
import com.zalvotor.model.dto.DTOWithId;

import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import org.hibernate.Session;
import org.hibernate.Transaction;

public class StorageModule extends AbstractModule {

    private static final String TAG = StorageModule.class.getSimpleName();

    // Storage actor
    private UUID storageActor = null;

    // Data access objects
    private BundleDAO bundleDAO;
    private InstanceDAO instanceDAO;
    private CountryDAO countryDAO;
    private CurrencyDAO currencyDAO;
    private CustomerDAO customerDAO;
    private DeliverableDAO deliverableDAO;
    private DeliverableTypeDAO deliverableTypeDAO;
    private DeliverableTypeMappingDAO deliverableTypeMappingDAO;
    private PropertyDAO propertyDAO;
    private MemberDAO memberDAO;
    private MembershipDAO membershipDAO;

    public StorageModule(ApplicationContext context) {
        super(context);
    }

    @Override
    public void initialize() {
        // These DAOs are created without a session here, unlike the AuthDataDAO and UserDAO
        // instances below, which are made per call and given the current session.
        bundleDAO = new BundleDAO();
        instanceDAO = new InstanceDAO();
        countryDAO = new CountryDAO();
        currencyDAO = new CurrencyDAO();
        customerDAO = new CustomerDAO();
        deliverableDAO = new DeliverableDAO();
        deliverableTypeDAO = new DeliverableTypeDAO();
        deliverableTypeMappingDAO = new DeliverableTypeMappingDAO();
        propertyDAO = new PropertyDAO();
        memberDAO = new MemberDAO();
        membershipDAO = new MembershipDAO();
    }

    @Override
    public UUID getActor() {
        return storageActor;
    }

    public BundleDAO getBundleDAO() {
        return bundleDAO;
    }

    public InstanceDAO getInstanceDAO() {
        return instanceDAO;
    }

    public CountryDAO getCountryDAO() {
        return countryDAO;
    }

    public CurrencyDAO getCurrencyDAO() {
        return currencyDAO;
    }

    public CustomerDAO getCustomerDAO() {
        return customerDAO;
    }

    public DeliverableDAO getDeliverableDAO() {
        return deliverableDAO;
    }

    public DeliverableTypeDAO getDeliverableTypeDAO() {
        return deliverableTypeDAO;
    }

    public DeliverableTypeMappingDAO getDeliverableTypeMappingDAO() {
        return deliverableTypeMappingDAO;
    }

    public PropertyDAO getPropertyDAO() {
        return propertyDAO;
    }

    public MemberDAO getMemberDAO() {
        return memberDAO;
    }

    public MembershipDAO getMembershipDAO() {
        return membershipDAO;
    }

    /**
     * The list is mapped to entities by the mapper passed in, such as CountryEntity::new from
     * ParameterModule.
     */
    public <D extends DTOWithId, E extends AbstractEntity> void cache(List<D> list, CacheDAO<E> dao,
                                                                      Function<D, E> mapper) {
        try {
            // The newest updatedAt already stored is compared with the newest in the list; for
            // example, stored 1000 and list 1200 saves, while stored 1200 and list 1200 does not.
            long max = dao.getMaxUpdatedAt();
            // An empty list gives dtoMax 0, so nothing is written whenever the stored maximum is
            // zero or more.
            long dtoMax = list.stream().mapToLong(DTOWithId::getUpdatedAt).max().orElse(0);
            if (max < dtoMax) {
                // The type logged is taken from the first element only.
                Log.d(TAG, "Cache data..." + (list.get(0) != null ? list.get(0).getType() : ""));
                // When the list is newer, every element is saved, not just those newer than the
                // stored maximum.
                dao.saveAll(list.stream().map(mapper).toList());
            }
        } catch (Exception e) {
            // Failures from the DAO or the mapper are logged and swallowed, so the caller never
            // sees them and the next scheduled run tries again.
            Log.e(TAG, "Cache data: ", e);
        }
    }


    /* 
     * -------------- AUTH DATA -----------------------------------------------
     */

    public AuthDataEntity save(AuthDataEntity entity, boolean getObject) {
        Transaction transaction = null;
        // getCurrentSession() returns the session bound to Hibernate's configured current context,
        // and the DAO is pointed at it before the transaction starts.
        Session session = HibernateUtil.getSessionFactory().getCurrentSession();
        try {
            AuthDataDAO dao = new AuthDataDAO();
            dao.setSession(session);
            // If beginTransaction() throws, transaction is still null, which is why the catch
            // block checks it before rolling back.
            transaction = session.beginTransaction();
            AuthDataEntity res = dao.save(entity, getObject);
            transaction.commit();
            return res;
        } catch (Exception e) {
            if (transaction != null) {
                transaction.rollback();
            }
            // After a rollback the method falls through to return null, so a caller cannot tell a
            // failure apart from a null result returned by the DAO.
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Same transaction pattern as save(), but delegates to the DAO's addOrUpdate with the same
     * getObject flag.
     */
    public AuthDataEntity addOrUpdate(AuthDataEntity entity, boolean getObject) {
        Transaction transaction = null;
        Session session = HibernateUtil.getSessionFactory().getCurrentSession();
        try {
            AuthDataDAO dao = new AuthDataDAO();
            dao.setSession(session);
            transaction = session.beginTransaction();
            AuthDataEntity res = dao.addOrUpdate(entity, getObject);
            transaction.commit();
            return res;
        } catch (Exception e) {
            if (transaction != null) {
                transaction.rollback();
            }
            e.printStackTrace();
        }

        return null;
    }

    public List<AuthDataEntity> loadAllAuthData() {
        Transaction transaction = null;
        Session session = HibernateUtil.getSessionFactory().getCurrentSession();
        try {
            AuthDataDAO dao = new AuthDataDAO();
            dao.setSession(session);
            transaction = session.beginTransaction();
            // Returns the DAO's findAll() result after commit, or null if the query or commit
            // fails.
            List<AuthDataEntity> res = dao.findAll();
            transaction.commit();
            return res;
        } catch (Exception e) {
            if (transaction != null) {
                transaction.rollback();
            }
            e.printStackTrace();
        }

        return null;
    }

    /* 
     * -------------- USER DATA -----------------------------------------------
     */

    public List<UserEntity> findUsersByProperty(String property, Object value) {
        // The property name and value are passed unchanged to UserDAO.findAllByProperty inside one
        // transaction.
        Transaction transaction = null;

        Session session = HibernateUtil.getSessionFactory().getCurrentSession();

        try {
            UserDAO dao = new UserDAO();
            dao.setSession(session);
            transaction = session.beginTransaction();
            List<UserEntity> res = dao.findAllByProperty(property, value);
            transaction.commit();
            return res;
        } catch (Exception e) {
            if (transaction != null) {
                transaction.rollback();
            }
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Mirrors the AuthDataEntity save(), but uses a UserDAO.
     */
    public UserEntity save(UserEntity user, boolean getObject) {
        Transaction transaction = null;
        Session session = HibernateUtil.getSessionFactory().getCurrentSession();
        try {
            UserDAO dao = new UserDAO();
            dao.setSession(session);
            transaction = session.beginTransaction();
            UserEntity res = dao.save(user, getObject);
            transaction.commit();
            return res;
        } catch (Exception e) {
            if (transaction != null) {
                transaction.rollback();
            }
            e.printStackTrace();
        }

        return null;
    }

    public UserEntity addOrUpdate(UserEntity user, boolean getObject) {
        Transaction transaction = null;
        Session session = HibernateUtil.getSessionFactory().getCurrentSession();
        try {
            UserDAO dao = new UserDAO();
            dao.setSession(session);
            transaction = session.beginTransaction();
            UserEntity res = dao.addOrUpdate(user, getObject);
            transaction.commit();
            return res;
        } catch (Exception e) {
            if (transaction != null) {
                transaction.rollback();
            }
            e.printStackTrace();
        }

        return null;
    }

    /**
     * All users share one transaction, so a failure on any user rolls back the whole batch, and
     * nothing is returned to show it.
     */
    public void addOrUpdate(List<UserEntity> userList) {
        Transaction transaction = null;
        Session session = HibernateUtil.getSessionFactory().getCurrentSession();
        try {
            UserDAO userDAO = new UserDAO();
            userDAO.setSession(session);
            transaction = session.beginTransaction();
            // Each user goes through addOrUpdate with getObject false, and the DAO's results are
            // discarded.
            userList.forEach(user -> userDAO.addOrUpdate(user, false));
            transaction.commit();
        } catch (Exception e) {
            if (transaction != null) {
                transaction.rollback();
            }
            e.printStackTrace();
        }
    }

    /**
     * Loads every stored user in one read transaction, or returns null on failure.
     */
    public List<UserEntity> loadAllUsers() {
        Transaction transaction = null;
        Session session = HibernateUtil.getSessionFactory().getCurrentSession();
        try {
            UserDAO dao = new UserDAO();
            dao.setSession(session);
            transaction = session.beginTransaction();
            List<UserEntity> res = dao.findAll();
            transaction.commit();
            return res;
        } catch (Exception e) {
            if (transaction != null) {
                transaction.rollback();
            }
            e.printStackTrace();
        }

        return null;
    }
}
