/*
 * Reacts to Spring Security authentication events by logging each outcome. A successful login that
 * has a session and whose user is not yet in LoggedUsers also records the login time on the stored
 * User and adds that user to LoggedUsers. A success whose details carry no session id is only
 * logged, and a user already present in LoggedUsers is skipped, so the database write happens once
 * per entry in that map.
 */
package com.cytatix.rpc.central.security;

import com.cytatix.rpc.central.authentication.User;
import com.cytatix.rpc.central.authentication.UserRepository;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.security.authentication.event.AbstractAuthenticationFailureEvent;
import org.springframework.security.authentication.event.AuthenticationSuccessEvent;
import org.springframework.security.web.authentication.WebAuthenticationDetails;
import org.springframework.stereotype.Component;

@Component
public class AuthenticationEvents {
    private static final Logger logger = LoggerFactory.getLogger(AuthenticationEvents.class);
    private UserRepository userRepository;

    @Autowired
    private void setUserRepository(UserRepository userRepository) {
        this.userRepository = userRepository;
    }

    @EventListener
    public void onSuccess(AuthenticationSuccessEvent success) {
        WebAuthenticationDetails details = (WebAuthenticationDetails) success.getAuthentication().getDetails();
        // A missing session id marks a stateless REST call; null details skip this branch and fall
        // through to the login-map check instead.
        if (details != null && details.getSessionId() == null) {
            logger.info("Rest Authentication successful : {}", success.getAuthentication().getName());  
        } else if (!LoggedUsers.isUserLoggedIn(success.getAuthentication().getName())) {
            logger.info("Authentication successful : {}", success.getAuthentication().getName());
            User user = userRepository.findByLowerCaseEmail(success.getAuthentication().getName().toLowerCase());
            if (user != null) {
                // The event's own timestamp is used rather than the current time.
                user.setLastLogin(new Date(success.getTimestamp()));
                userRepository.save(user);
                LoggedUsers.addLoggedUser(success.getAuthentication().getName().toLowerCase(), user);
            }
        }
    }

    @EventListener
    public void onFailure(AbstractAuthenticationFailureEvent failures) {
        logger.info("Authentication failed : {}", failures.getAuthentication().getName());
    }
}
