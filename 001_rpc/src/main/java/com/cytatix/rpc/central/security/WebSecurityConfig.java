/*
 * Builds the HTTP security setup: BCrypt password checking backed by UserDetailsServiceImpl, HTTP
 * Basic login, cookie-based CSRF protection, and path rules that grant access by authority.
 * Browser pages and the REST API share one filter chain, and the sync endpoints skip CSRF but
 * still need the sync authority. Logout clears the authentication and invalidates the session.
 */
package com.cytatix.rpc.central.security;

import com.cytatix.rpc.central.authentication.RoleRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.csrf.CookieCsrfTokenRepository;
import org.springframework.security.web.csrf.CsrfTokenRequestAttributeHandler;

@Configuration
@EnableWebSecurity
public class WebSecurityConfig {

    @Autowired
    private UserDetailsServiceImpl userDetailsService;

    @Bean
    public PasswordEncoder passwordEncoder(){
        // BCrypt stores its salt and cost inside each hash, so stored passwords need no separate
        // salt column.
        return new BCryptPasswordEncoder();
    }

    @Bean
    public DaoAuthenticationProvider authenticationProvider(RoleRepository roleRepository) {
        DaoAuthenticationProvider authProvider = new DaoAuthenticationProvider();
        authProvider.setUserDetailsService(userDetailsService);
        // Inside a @Configuration class this call returns the container's singleton encoder, not a
        // new instance.
        authProvider.setPasswordEncoder(passwordEncoder());
        return authProvider;
    }

    @Bean
    SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {

        // Matchers apply in order and the first match wins, so narrower paths must stay above
        // anyRequest.
        // A write needs the XSRF-TOKEN cookie's value back in the X-XSRF-TOKEN header, which the web UI sends and a
        // page of another site can't. The sync nodes are no browsers and send none.
        CsrfTokenRequestAttributeHandler csrfHandler = new CsrfTokenRequestAttributeHandler();
        // A null attribute name turns off deferred loading of the CSRF token, so the token is
        // created on every request and the XSRF-TOKEN cookie exists before the first write. This
        // plain handler, unlike the default masking one, accepts the raw cookie value echoed in
        // the header.
        csrfHandler.setCsrfRequestAttributeName(null);
        http.csrf(csrf -> csrf.csrfTokenRepository(CookieCsrfTokenRepository.withHttpOnlyFalse())
                .csrfTokenRequestHandler(csrfHandler)
                .ignoringRequestMatchers("/api/synchronize/**", "/api/connect"))
        .authorizeHttpRequests((authorize) -> authorize
        .requestMatchers("/assets/**","/locales/**","/favicon.ico").permitAll()
        .requestMatchers("/","/home/").hasAnyAuthority("admin","user")
        .requestMatchers("/api/synchronize/**","/api/connect").hasAuthority("sync")
        .requestMatchers("/api/users/**").hasAuthority("admin")
        .requestMatchers("/api/profile/**").hasAnyAuthority("user","admin")
        .anyRequest().authenticated())
        .httpBasic(Customizer.withDefaults())
        .logout(logout -> logout.clearAuthentication(true).invalidateHttpSession(true));
        return http.build();
    }
}
