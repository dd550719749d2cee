/*
 * Starts one Config Server with the native profile on a free port for the whole class, and runs
 * the file loader, encryptor, decryptor and key accessor against it with the password "secret".
 * The OAuth2 test starts a second server with the native and oauth2 profiles and closes it in a
 * finally block. The last tests use a wrong password, a blank file name, a socket that never
 * answers and a null REST client, and expect null or false results, or an IllegalStateException
 * for the null client.
 */
package io.github.brarovan.configserver.commons;

import io.github.brarovan.configserver.commons.loader.ConfigFileLoader;
import io.github.brarovan.configserver.commons.security.ConfigDecryptor;
import io.github.brarovan.configserver.commons.security.ConfigEncryptor;
import io.github.brarovan.configserver.commons.security.SecurityAccessor;
import io.pivotal.spring.cloud.service.config.ConfigClientOAuth2ResourceDetails;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.context.embedded.EmbeddedWebApplicationContext;
import org.springframework.cloud.config.client.ConfigClientProperties;
import org.springframework.core.env.StandardEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Each job of the library against a real Config Server, then the error paths they rest on.
 */
public class ConfigAccessorTest {

    /**
     * Must match the served app.yml exactly, trailing newline included, because assertEquals
     * compares the whole string.
     */
    private static final String MASTER_FILE = "greeting: hello from master\n";

    /**
     * Set once in startServer and shared by every test, so JUnit's BeforeClass ordering must run
     * first.
     */
    private static EmbeddedWebApplicationContext server;
    private static String uri;

    @BeforeClass
    public static void startServer() {
        server = start("native");
        uri = uri(server);
    }

    @AfterClass
    public static void stopServer() {
        // Stops the embedded container once all tests have run, freeing its port.
        server.close();
    }

    private static EmbeddedWebApplicationContext start(String profiles) {
        // Port 0 lets the container bind any free port, so the real port must be read back from
        // the context afterwards.
        return (EmbeddedWebApplicationContext) SpringApplication.run(TestConfigServer.class,
                                                                     "--server.port=0",
                                                                     "--spring.profiles.active=" + profiles);
    }

    private static String uri(EmbeddedWebApplicationContext context) {
        // getPort gives the port actually bound, not the 0 that was requested.
        return "http://localhost:" + context.getEmbeddedServletContainer().getPort();
    }

    private static ConfigClientProperties properties(String uri, String password) {
        final ConfigClientProperties properties = new ConfigClientProperties(new StandardEnvironment());
        properties.setUri(uri);
        // A null password adds no basic-auth interceptor in RestUtils unless the URI itself
        // carries credentials.
        properties.setPassword(password);
        return properties;
    }

    @Test
    public void getFileFromMasterOrTheGivenBranch() {
        final ConfigFileLoader loader = new ConfigFileLoader(properties(uri, "secret"));
        assertEquals(MASTER_FILE, loader.getFile("app.yml", String.class));
        assertEquals("greeting: hello from release\n", loader.getFile("app.yml", "release", String.class));
    }

    @Test
    public void encryptionIsEnabled() {
        assertTrue(new ConfigEncryptor(properties(uri, "secret")).encryptionEnabled());
    }

    @Test
    public void encryptGivesACipherText() {
        final String cipherText = new ConfigEncryptor(properties(uri, "secret")).encrypt("value");
        assertNotNull(cipherText);
        assertNotEquals("value", cipherText);
    }

    @Test
    public void decryptGivesTheValueBack() {
        final ConfigClientProperties properties = properties(uri, "secret");
        final String cipherText = new ConfigEncryptor(properties).encrypt("value", "app", "dev");
        assertEquals("value", new ConfigDecryptor(properties).decrypt(cipherText, "app", "dev"));
    }

    @Test
    public void getPublicKeyGivesAnRsaKey() {
        assertTrue(new SecurityAccessor(properties(uri, "secret")).getPublicKey().startsWith("ssh-rsa "));
    }

    @Test
    public void credentialsInTheUriAreUsed() {
        final String uriWithCredentials = uri.replace("http://", "http://user:secret@");
        assertEquals(MASTER_FILE, new ConfigFileLoader(properties(uriWithCredentials, null)).getFile("app.yml",
                                                                                                     String.class));
    }

    @Test
    public void oauth2ClientCredentialsAreUsed() {
        final EmbeddedWebApplicationContext oauth2Server = start("native,oauth2");
        try {
            final ConfigClientOAuth2ResourceDetails details = new ConfigClientOAuth2ResourceDetails();
            // The token endpoint sits at the server root, while the config URI below adds the
            // /config path.
            details.setAccessTokenUri(uri(oauth2Server) + "/oauth/token");
            details.setClientId("client");
            details.setClientSecret("secret");
            final ConfigFileLoader loader = new ConfigFileLoader(properties(uri(oauth2Server) + "/config", null),
                                                                 details);
            assertEquals(MASTER_FILE, loader.getFile("app.yml", String.class));
        } finally {
            oauth2Server.close();
        }
    }

    @Test
    public void aWrongPasswordGivesNull() {
        // With the wrong password every accessor reports failure as null or false instead of
        // throwing, which the assertions below check one by one.
        final ConfigClientProperties properties = properties(uri, "wrong");
        assertNull(new ConfigFileLoader(properties).getFile("app.yml", String.class));
        assertFalse(new ConfigEncryptor(properties).encryptionEnabled());
        assertNull(new ConfigEncryptor(properties).encrypt("value"));
        assertNull(new ConfigDecryptor(properties).decrypt("value"));
        assertNull(new SecurityAccessor(properties).getPublicKey());
    }

    @Test
    public void aBlankFileNameGivesNull() {
        assertNull(new ConfigFileLoader(properties(uri, "secret")).getFile(" ", String.class));
    }

    /**
     * The 30-second limit fails the test instead of letting it hang if the client waits forever.
     */
    @Test(timeout = 30000)
    public void aServerThatNeverAnswersGivesNullAfterTheReadTimeout() throws Exception {
        // The backlog accepts the connection, and nothing ever reads from it or answers.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            final String silentUri = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                    + silent.getLocalPort();
            final long start = System.currentTimeMillis();
            // The extra argument 1000 is the read timeout in milliseconds, and the silent socket
            // forces the request to run into it.
            assertNull(new ConfigFileLoader(properties(silentUri, null), 1000).getFile("app.yml", String.class));
            // At least 1000 ms elapsed shows the null came from the read timeout, not from an
            // immediate connection failure.
            assertTrue(System.currentTimeMillis() - start >= 1000);
        }
    }

    @Test(expected = IllegalStateException.class)
    public void aNullRestClientThrows() {
        final SecurityAccessor accessor = new SecurityAccessor(properties(uri, "secret"));
        // Replacing the client built from the properties with null makes getPublicKey throw the
        // IllegalStateException the annotation expects.
        accessor.setRestClient(null);
        accessor.getPublicKey();
    }
}
