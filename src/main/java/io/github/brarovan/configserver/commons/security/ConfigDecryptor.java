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
 * Utility used for decrypting values stored in the configuration store.
 */
public class ConfigDecryptor extends ConfigAccessor {

    /**
     * Separate from the base class logger, so decrypt failures are reported under this class name.
     */
    private static final Logger log = LoggerFactory.getLogger(ConfigDecryptor.class);

    /**
     * Blank names and profiles are replaced by these values before the request, so the decrypt
     * path always has two non-empty segments.
     */
    private static final String DEFAULT_PROFILE = "default";
    private static final String DEFAULT_APPLICATION = "application";
    /**
     * Filled in order with the application name and then the profile by the three-argument
     * decrypt.
     */
    private static final String PATH_DECRYPT = "/decrypt/{name}/{profiles}";

    /**
     * Constructor for the ConfigDecryptor that sets up the Config Server connection information.
     * The default timeout is used.
     *
     * @param configClientProperties The Config Client Properties for the Config Server to connect to.
     */
    public ConfigDecryptor(ConfigClientProperties configClientProperties) {
        super(configClientProperties);
    }

    /**
     * Constructor for the ConfigDecryptor that sets up the Config Server connection information.
     * The supplied read timeout is used.
     *
     * @param configClientProperties The Config Client Properties for the Config Server to connect to.
     * @param readTimeout            The read timeout to use for the REST client.
     */
    public ConfigDecryptor(ConfigClientProperties configClientProperties, int readTimeout) {
        super(configClientProperties, readTimeout);
    }

    /**
     * Constructor for the ConfigDecryptor that sets up the Config Server connection information.
     * The default timeout is used.
     *
     * @param configClientProperties            The Config Client Properties for the Config Server to connect to.
     * @param configClientOAuth2ResourceDetails The Client Properties to use to connect to the Config Server.
     */
    public ConfigDecryptor(ConfigClientProperties configClientProperties,
                          ConfigClientOAuth2ResourceDetails configClientOAuth2ResourceDetails) {
        super(configClientProperties, configClientOAuth2ResourceDetails);
    }

    /**
     * Decrypts a value using the Application name and profile provided by the client properties.
     *
     * @param value The text to decrypt.
     * @return The decrypted text, null if there is an issue.
     */
    public String decrypt(String value) {
        // Both values may be blank in the properties; the three-argument overload applies the
        // defaults.
        return this.decrypt(value, configClientProperties.getName(), configClientProperties.getProfile());
    }

    /**
     * Decrypts a value using the Application name provided by the method parameters, and the profile provided by
     * the client properties.
     *
     * @param value The text to decrypt.
     * @param applicationName The name of the application to use to decrypt. Null will use the default value.
     * @return The decrypted text, null if there is an issue.
     */
    public String decrypt(String value, String applicationName) {
        // Only the profile is taken from the properties here; a blank applicationName still falls
        // back to DEFAULT_APPLICATION.
        return this.decrypt(value, applicationName, configClientProperties.getProfile());
    }

    /**
     * Decrypts a value using the Application name and profile provided by the method parameters.
     * Null will use the default value.
     *
     * @param value The text to decrypt.
     * @param applicationName The name of the application to use to decrypt. Null will use the default value.
     * @param profile The profile of the application to use to decrypt. Null will use the default value.
     * @return The decrypted text, null if there is an issue.
     */
    public String decrypt(String value, String applicationName, String profile) {
        String name = applicationName;
        String applicationProfile = profile;
        // hasText treats null, "" and whitespace alike. For example decrypt(v, " ", null) posts to
        // "/decrypt/application/default".
        if (!StringUtils.hasText(name)) {
            name = DEFAULT_APPLICATION;
        }
        if (!StringUtils.hasText(applicationProfile)) {
            applicationProfile = DEFAULT_PROFILE;
        }
        log.debug("Decrypting the value for {} : {}", name, applicationProfile);
        // The value is posted as the body as it is; a null value sends a request with no body at
        // all.
        final ResponseEntity<String> responseEntity = sendAndReceive(PATH_DECRYPT,
                                                                     HttpMethod.POST,
                                                                     value,
                                                                     null,
                                                                     String.class,
                                                                     name,
                                                                     applicationProfile);
        // Null here stands for every failure, including a non-200 status and a transport error;
        // the reason is logged only by the base class.
        if (responseEntity == null) {
            log.error("Failed to decrypt the value for {} with profile {}", name, applicationProfile);
            return null;
        }
        // On success the server's body is returned without change.
        return responseEntity.getBody();
    }

}
