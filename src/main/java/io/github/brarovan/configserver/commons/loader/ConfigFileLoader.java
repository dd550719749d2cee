package io.github.brarovan.configserver.commons.loader;

import io.github.brarovan.configserver.commons.ConfigAccessor;
import io.pivotal.spring.cloud.service.config.ConfigClientOAuth2ResourceDetails;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.config.client.ConfigClientProperties;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StringUtils;

/**
 * Fetches a single file by name from the Config Server. The name, profile and label come from the
 * client properties unless a branch is given, and a blank value is replaced by a fixed default.
 */
public class ConfigFileLoader extends ConfigAccessor {

    private static final Logger log = LoggerFactory.getLogger(ConfigFileLoader.class);

    private static final String VALUE_DEFAULT = "default";
    private static final String VALUE_LABEL = "master";

    /**
     * The four placeholders are filled in order by the URL variables name, profile, label and
     * fileName in getFile; changing this order means changing that call too.
     */
    private static final String PATH = "/{name}/{profile}/{label}/{file}";

    /**
     * Constructor for the ConfigFileLoader that sets up the Config Server connection information.
     * The default timeout is used.
     *
     * @param configClientProperties The Config Client Properties for the Config Server to connect to.
     */
    public ConfigFileLoader(ConfigClientProperties configClientProperties) {
        super(configClientProperties);
    }

    /**
     * Constructor for the ConfigFileLoader that sets up the Config Server connection information.
     * The supplied read timeout is used.
     *
     * @param configClientProperties The Config Client Properties for the Config Server to connect to.
     * @param readTimeout            The read timeout to use for the REST client.
     */
    public ConfigFileLoader(ConfigClientProperties configClientProperties, int readTimeout) {
        super(configClientProperties, readTimeout);
    }

    /**
     * Constructor for the ConfigFileLoader that sets up the Config Server connection information.
     * The default timeout is used.
     *
     * @param configClientProperties            The Config Client Properties for the Config Server to connect to.
     * @param configClientOAuth2ResourceDetails The Client Properties to use to connect to the Config Server.
     */
    public ConfigFileLoader(ConfigClientProperties configClientProperties,
                          ConfigClientOAuth2ResourceDetails configClientOAuth2ResourceDetails) {
        super(configClientProperties, configClientOAuth2ResourceDetails);
    }

    /**
     * Obtains a file from the configuration store, using the name, profile and label from the configClientProperties.
     *
     * @param fileName The name of the file to retrieve.
     * @param classType The type of object expected to be sent back from the request.
     * @param <T> The type of object expected to be sent back from the request.
     * @return The file from the Config Server, null if there isn't one, or if there is an exception.
     */
    public <T> T getFile(final String fileName, Class<T> classType) {
        // A null branch always makes the label come from the client properties or the fallback.
        return this.getFile(fileName, null, classType);
    }

    /**
     * Obtains a file from the configuration store, using the name, profile and label from the configClientProperties.
     *
     * @param fileName The name of the file to retrieve.
     * @param branch The label or branch we want the file from, if null the label from the configClientProperties is used.
     * @param classType The type of object expected to be sent back from the request.
     * @param <T> The type of object expected to be sent back from the request.
     * @return The file from the Config Server, null if there isn't one, or if there is an exception.
     */
    public <T> T getFile(final String fileName, String branch, Class<T> classType) {
        // Blank or null file names return null without any request being sent.
        if (!StringUtils.hasText(fileName)) {
            log.error("No file supplied to look up.");
            return null;
        }
        String name = configClientProperties.getName();
        // An explicit branch wins over the configured label; a blank branch counts as absent.
        String labelValue = branch;
        if (StringUtils.hasText(labelValue)) {
            log.debug("Setting label to {}", labelValue);
        } else {
            labelValue = configClientProperties.getLabel();
        }
        String profile = configClientProperties.getProfile();
        // Name and profile fall back to VALUE_DEFAULT when blank, so the path never has an empty
        // segment. For example a null name and profile with file "app.yml" gives
        // "/default/default/{label}/app.yml".
        if (!StringUtils.hasText(name)) {
            log.debug("Setting name to '{}'", VALUE_DEFAULT);
            name = VALUE_DEFAULT;
        }
        if (!StringUtils.hasText(profile)) {
            log.debug("Setting profile to '{}'", VALUE_DEFAULT);
            profile = VALUE_DEFAULT;
        }
        // This fallback applies only when both the branch argument and the configured label are
        // blank.
        if (!StringUtils.hasText(labelValue)) {
            log.debug("Setting file version to '{}'", VALUE_LABEL);
            labelValue = VALUE_LABEL;
        }
        log.debug("Retrieving file {} from branch {} for application {} with profile {}",
                  fileName,
                  labelValue,
                  name,
                  profile);
        // Requested with no body and no extra headers, so only the token header, if configured, is
        // sent.
        final ResponseEntity<T> responseEntity = sendAndReceive(PATH,
                                                                HttpMethod.GET,
                                                                null,
                                                                null,
                                                                classType,
                                                                name,
                                                                profile,
                                                                labelValue,
                                                                fileName);
        // Null covers transport errors, non-200 statuses and a missing response, because
        // sendAndReceive collapses all of them to null.
        if (responseEntity == null) {
            log.error("Failed to retrieve a response for {} from the Config Server on branch {}.",
                    fileName,
                    labelValue);
            return null;
        }
        // Can still be null on a 200 reply with an empty body.
        return responseEntity.getBody();
    }


}
