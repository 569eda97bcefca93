/*
 * Spring Boot entry point: main starts the context, whose component scan picks up the runners and
 * components in this package.
 */
package com.cytatix.rpc.central;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class RapidIDCentralServerApplication {

    public static void main(String[] args) {
        SpringApplication.run(RapidIDCentralServerApplication.class, args);
    }

}
