package io.github.brarovan.configserver.commons.security;

import io.github.brarovan.configserver.commons.ConfigAccessor;
import io.pivotal.spring.cloud.service.config.ConfigClientOAuth2ResourceDetails;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.config.client.ConfigClientProperties;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StringUtils;

/**
 * Utility used for encrypting values so that they can be stored encrypted in the configuration store.
 */
public class ConfigEncryptor extends ConfigAccessor {

    /**
     * Separate from the base class logger, so encrypt failures are reported under this class name.
     */
    private static final Logger log = LoggerFactory.getLogger(ConfigEncryptor.class);

    /**
     * The same defaults as ConfigDecryptor, so a value encrypted with blank inputs resolves to the
     * same name and profile when it is decrypted with blank inputs.
     */
    private static final String DEFAULT_PROFILE = "default";
    private static final String DEFAULT_APPLICATION = "application";

    /**
     * The status path takes no placeholders, so encryptionEnabled passes no URL variables.
     */
    private static final String PATH_ENCRYPT_STATUS = "/encrypt/status";
    /**
     * Filled in order with the application name and then the profile by the three-argument
     * encrypt.
     */
    private static final String PATH_ENCRYPT = "/encrypt/{name}/{profiles}";

    /**
     * Constructor for the ConfigEncryptor that sets up the Config Server connection information.
     * The default timeout is used.
     *
     * @param configClientProperties The Config Client Properties for the Config Server to connect to.
     */
    public ConfigEncryptor(ConfigClientProperties configClientProperties) {
        super(configClientProperties);
    }

    /**
     * Constructor for the ConfigEncryptor that sets up the Config Server connection information.
     * The supplied read timeout is used.
     *
     * @param configClientProperties The Config Client Properties for the Config Server to connect to.
     * @param readTimeout            The read timeout to use for the REST client.
     */
    public ConfigEncryptor(ConfigClientProperties configClientProperties, int readTimeout) {
        super(configClientProperties, readTimeout);
    }

    /**
     * Constructor for the ConfigEncryptor that sets up the Config Server connection information.
     * The default timeout is used.
     *
     * @param configClientProperties            The Config Client Properties for the Config Server to connect to.
     * @param configClientOAuth2ResourceDetails The Client Properties to use to connect to the Config Server.
     */
    public ConfigEncryptor(ConfigClientProperties configClientProperties,
                          ConfigClientOAuth2ResourceDetails configClientOAuth2ResourceDetails) {
        super(configClientProperties, configClientOAuth2ResourceDetails);
    }

    /**
     * Determines if encryption is enabled on the Config Server.
     *
     * @return True if encryption is enabled on the Config Server, false otherwise.
     */
    public boolean encryptionEnabled() {
        // The body is requested as a String but is never inspected.
        final ResponseEntity<String> responseEntity = sendAndReceive(PATH_ENCRYPT_STATUS,
                                                                     HttpMethod.GET,
                                                                     null,
                                                                     null,
                                                                     String.class);
        // True means only that the server answered with status 200; an exception, a non-200 status
        // or no response all give false.
        return responseEntity != null;
    }

    /**
     * Encrypts a value using the Application name and profile provided by the client properties.
     *
     * @param value The text to encrypt.
     * @return The encrypted text, null if there is an issue.
     */
    public String encrypt(String value) {
        // Both values may be blank in the properties; the three-argument overload applies the
        // defaults.
        return this.encrypt(value, configClientProperties.getName(), configClientProperties.getProfile());
    }

    /**
     * Encrypts a value using the Application name provided and the profile provided by the client properties.
     * If the application or profile are null, they will be replaced with _application_ and _default_ respectively.
     *
     * @param value The text to encrypt.
     * @param applicationName The name of the application to use to encrypt. Null will use the default value.
     * @return The encrypted text, null if there is an issue.
     */
    public String encrypt(String value, String applicationName) {
        // Only the profile is taken from the properties here; a blank applicationName still falls
        // back to DEFAULT_APPLICATION.
        return this.encrypt(value, applicationName, configClientProperties.getProfile());
    }

    /**
     * Encrypts a value using the Application name and profile provided.
     * If the application or profile are null, they will be replaced with _application_ and _default_ respectively.
     *
     * @param value The text to encrypt.
     * @param applicationName The name of the application to use to encrypt. Null will use the default value.
     * @param profile The profile of the application to use to encrypt. Null will use the default value.
     * @return The encrypted text, null if there is an issue.
     */
    public String encrypt(String value, String applicationName, String profile) {
        String name = applicationName;
        String applicationProfile = profile;
        // Blank, not just null, triggers the fallback. For example encrypt(v, "", "") posts to
        // "/encrypt/application/default".
        if (!StringUtils.hasText(name)) {
            name = DEFAULT_APPLICATION;
        }
        if (!StringUtils.hasText(applicationProfile)) {
            applicationProfile = DEFAULT_PROFILE;
        }
        log.debug("Encrypting the value for {} : {}", name, applicationProfile);
        // The plain value is posted as the body; the server chooses the key from the name and
        // profile in the path.
        final ResponseEntity<String> responseEntity = sendAndReceive(PATH_ENCRYPT,
                                                                 HttpMethod.POST,
                                                                 value,
                                                                 null,
                                                                 String.class,
                                                                 name,
                                                                 applicationProfile);
        // Null stands for any failure; callers cannot tell a transport error from a non-200
        // status.
        if (responseEntity == null) {
            log.error("Failed to encrypt the value for {} with profile {}", name, applicationProfile);
            return null;
        }
        return responseEntity.getBody();
    }

}
