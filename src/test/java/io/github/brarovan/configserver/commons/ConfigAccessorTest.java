package io.github.brarovan.configserver.commons;

import io.github.brarovan.configserver.commons.loader.ConfigFileLoader;
import io.github.brarovan.configserver.commons.security.ConfigDecryptor;
import io.github.brarovan.configserver.commons.security.ConfigEncryptor;
import io.github.brarovan.configserver.commons.security.SecurityAccessor;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.context.embedded.EmbeddedWebApplicationContext;
import org.springframework.cloud.config.client.ConfigClientProperties;
import org.springframework.core.env.StandardEnvironment;

import static org.junit.Assert.assertEquals;

/**
 * Each job of the library against a real Config Server.
 */
public class ConfigAccessorTest {

    private static EmbeddedWebApplicationContext server;
    private static String uri;

    @BeforeClass
    public static void startServer() {
        server = (EmbeddedWebApplicationContext) SpringApplication.run(TestConfigServer.class, "--server.port=0");
        uri = "http://localhost:" + server.getEmbeddedServletContainer().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    private static ConfigClientProperties properties(String password) {
        final ConfigClientProperties properties = new ConfigClientProperties(new StandardEnvironment());
        properties.setUri(uri);
        properties.setPassword(password);
        return properties;
    }

    @Test
    public void getFileFromMasterOrTheGivenBranch() {
        final ConfigFileLoader loader = new ConfigFileLoader(properties("secret"));
        assertEquals("greeting: hello from master\n", loader.getFile("app.yml", String.class));
        assertEquals("greeting: hello from release\n", loader.getFile("app.yml", "release", String.class));
    }
}
