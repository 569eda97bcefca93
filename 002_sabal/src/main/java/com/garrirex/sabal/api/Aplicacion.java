/*
 * Spring Boot entry point with scheduling switched on, so @Scheduled methods in its components
 * run; main starts it on its own, outside the desktop.
 */
package com.garrirex.sabal.api;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * El motor de Sabal. El escritorio lo arranca dentro de su proceso (ver {@code Launcher}); su
 * {@code main} lo arranca solo, como servidor, p. ej. con {@code --spring.profiles.active=servidor}
 * sobre PostgreSQL.
 */
@SpringBootApplication
@EnableScheduling
public class Aplicacion {

    public static void main(String[] args) {
        SpringApplication.run(Aplicacion.class, args);
    }
}
