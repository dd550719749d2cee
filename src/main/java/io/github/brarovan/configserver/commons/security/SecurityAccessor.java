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
 * Utility used for retrieving the public key from the Config Server.
 */
public class SecurityAccessor extends ConfigAccessor {

    /**
     * Separate from the base class logger, so key lookup failures are reported under this class
     * name.
     */
    private static final Logger log = LoggerFactory.getLogger(SecurityAccessor.class);

    /**
     * Blank names and profiles are replaced by these values, matching the defaults used for
     * encryption and decryption.
     */
    private static final String DEFAULT_PROFILE = "default";
    private static final String DEFAULT_APPLICATION = "application";
    /**
     * Filled in order with the application name and then the profile by the two-argument
     * getPublicKey.
     */
    private static final String PATH_PUBLIC_KEY = "/key/{name}/{profile}";

    /**
     * Constructor for the SecurityAccessor that sets up the Config Server connection information.
     * The default timeout is used.
     *
     * @param configClientProperties The Config Client Properties for the Config Server to connect to.
     */
    public SecurityAccessor(ConfigClientProperties configClientProperties) {
        super(configClientProperties);
    }

    /**
     * Constructor for the SecurityAccessor that sets up the Config Server connection information.
     * The supplied read timeout is used.
     *
     * @param configClientProperties The Config Client Properties for the Config Server to connect to.
     * @param readTimeout            The read timeout to use for the REST client.
     */
    public SecurityAccessor(ConfigClientProperties configClientProperties, int readTimeout) {
        super(configClientProperties, readTimeout);
    }

    /**
     * Constructor for the SecurityAccessor that sets up the Config Server connection information.
     * The default timeout is used.
     *
     * @param configClientProperties            The Config Client Properties for the Config Server to connect to.
     * @param configClientOAuth2ResourceDetails The Client Properties to use to connect to the Config Server.
     */
    public SecurityAccessor(ConfigClientProperties configClientProperties,
                          ConfigClientOAuth2ResourceDetails configClientOAuth2ResourceDetails) {
        super(configClientProperties, configClientOAuth2ResourceDetails);
    }

    /**
     * Obtains the public key using the Application name and profile provided by the client properties.
     *
     * @return The public key, null if there is an issue.
     */
    public String getPublicKey() {
        // The profile is not read here; the one-argument overload reads it from the properties.
        return this.getPublicKey(configClientProperties.getName());
    }

    /**
     * Obtains the public key using the Application name provided by the method parameters, and the profile provided by
     * the client properties.
     *
     * @param applicationName The name of the application to get the key for. Null will use the default value.
     * @return The public key, null if there is an issue.
     */
    public String getPublicKey(String applicationName) {
        return this.getPublicKey(applicationName, configClientProperties.getProfile());
    }

    /**
     * Obtains the public key using the Application name and profile provided by the method parameters.
     * Null will use the default value.
     *
     * @param applicationName The name of the application to get the key for. Null will use the default value.
     * @param profile The profile of the application to get the key for. Null will use the default value.
     * @return The public key, null if there is an issue.
     */
    public String getPublicKey(String applicationName, String profile) {
        String name = applicationName;
        String applicationProfile = profile;
        // Blank inputs fall back to the defaults, so getPublicKey(null, null) requests
        // "/key/application/default".
        if (!StringUtils.hasText(name)) {
            name = DEFAULT_APPLICATION;
        }
        if (!StringUtils.hasText(applicationProfile)) {
            applicationProfile = DEFAULT_PROFILE;
        }
        log.debug("Retrieving the Public Key for {} : {}", name, applicationProfile);
        // A GET with no body; only the token header, if configured, is added.
        final ResponseEntity<String> responseEntity = sendAndReceive(PATH_PUBLIC_KEY,
                                                                     HttpMethod.GET,
                                                                     null,
                                                                     null,
                                                                     String.class,
                                                                     name,
                                                                     applicationProfile);
        // Null covers every failure reported by sendAndReceive, including a non-200 status.
        if (responseEntity == null) {
            log.error("Failed to retrieve the Public Key for {} with profile {}", name, applicationProfile);
            return null;
        }
        // The key text is returned exactly as the server sent it, with no parsing.
        return responseEntity.getBody();
    }

}
