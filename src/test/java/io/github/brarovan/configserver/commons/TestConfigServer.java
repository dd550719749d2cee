package io.github.brarovan.configserver.commons;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.config.server.EnableConfigServer;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableAuthorizationServer;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableResourceServer;

/**
 * A Spring Cloud Config Server for the tests and the example, serving the files under
 * src/test/resources/config-repo. Started on port 8888 by its main, on a free port by the tests.
 */
@SpringBootApplication
@EnableConfigServer
public class TestConfigServer {

    /**
     * With the oauth2 profile the server hands out client credentials tokens and asks for them.
     */
    @Configuration
    @Profile("oauth2")
    @EnableAuthorizationServer
    @EnableResourceServer
    static class OAuth2Server {
    }

    /**
     * The arguments become Spring Boot properties, so --server.port and --spring.profiles.active
     * override the defaults, as the tests do when they start this class.
     */
    public static void main(String[] args) {
        SpringApplication.run(TestConfigServer.class, args);
    }
}
