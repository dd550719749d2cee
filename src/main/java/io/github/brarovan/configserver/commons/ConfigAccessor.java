package io.github.brarovan.configserver.commons;

import io.github.brarovan.configserver.commons.utils.RestUtils;
import io.pivotal.spring.cloud.service.config.ConfigClientOAuth2ResourceDetails;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.config.client.ConfigClientProperties;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Parent class for accessing the Config Server.
 */
public abstract class ConfigAccessor {

    /**
     * Shared by every instance of this class; subclasses declare their own logger, so messages
     * from this base class always carry this class name.
     */
    private static final Logger log = LoggerFactory.getLogger(ConfigAccessor.class);
    
    /**
     * Read on every request for the base URI, the token and, in subclasses, default name, profile
     * and label, so later changes to these properties take effect on the next call.
     */
    protected final ConfigClientProperties configClientProperties;
    /**
     * Not final so that setRestClient can replace it after construction; sendAndReceive refuses to
     * run while it is null.
     */
    private RestTemplate restClient;
    /**
     * Kept as set at construction; the REST client is built from it in the first two constructors
     * only.
     */
    private final int readTimeout;
    /**
     * Constructor for the ConfigAccessor that sets up the Config Server connection information.
     * The default timeout is used.
     *
     * @param configClientProperties The Config Client Properties for the Config Server to connect to.
     */
    public ConfigAccessor(ConfigClientProperties configClientProperties) {
        // Default read timeout, passed as is to RestUtils alongside the properties.
        this.readTimeout = 185000;
        this.configClientProperties = configClientProperties;
        this.restClient = RestUtils.createConfigServerClient(configClientProperties, readTimeout);
    }

    /**
     * Constructor for the ConfigAccessor that sets up the Config Server connection information.
     * The supplied read timeout is used.
     *
     * @param configClientProperties The Config Client Properties for the Config Server to connect to.
     * @param readTimeout The read timeout to use for the REST client.
     */
    public ConfigAccessor(ConfigClientProperties configClientProperties, int readTimeout) {
        this.configClientProperties = configClientProperties;
        this.readTimeout = readTimeout;
        this.restClient = RestUtils.createConfigServerClient(configClientProperties, readTimeout);
    }

    /**
     * Constructor for the ConfigAccessor that sets up the Config Server connection information.
     * The default timeout is used.
     *
     * @param configClientProperties The Config Client Properties for the Config Server to connect to.
     * @param configClientOAuth2ResourceDetails The Client Properties to use to connect to the Config Server.
     */
    public ConfigAccessor(ConfigClientProperties configClientProperties,
                        ConfigClientOAuth2ResourceDetails configClientOAuth2ResourceDetails) {
        // The default timeout is still recorded here, but the REST client below is built from the
        // OAuth2 details alone and is not given this value.
        this.readTimeout = 185000;
        this.configClientProperties = configClientProperties;
        this.restClient = RestUtils.createConfigServerClient(configClientOAuth2ResourceDetails);
    }

    /**
     * Set the RestTemplate that should be used to perform the REST operations.
     * This is created when the constructor is called.
     *
     * @param restClient The Rest Template to use to perform the REST operations.
     */
    public void setRestClient(RestTemplate restClient) {
        // Replaces the client built by the constructor; passing null makes every later
        // sendAndReceive call throw IllegalStateException.
        this.restClient = restClient;
    }

    /**
     * Generic method for sending and receiving a message to the Config Server.
     *
     * @param urlPath The URL path to be appended to the Config Server URL.
     *                URL variables can be supplied by including <code>{variable}</code> in the <code>urlPath</code>.
     * @param method the HTTP method (GET, POST, HEAD, OPTIONS, PUT, PATCH, DELETE, TRACE)
     * @param requestBody The information to include in the body of the REST request.
     *                    If any object other than a JSON String is entered the payload is auto serialised.
     * @param httpHeaders The information to include in the header of the REST request.
     *                    A null value can be entered to ignore headers.
     * @param classType If anything is sent back in the body this method will attempt to parse the response.
     *                  A null value can be supplied for classType to ignore the response.
     * @param urlVariables a list of parameters to fill in any parameters tokens in the <code>path</code>.
     *                     These are populated in the order they are specified.
     * @param <T> The type of object expected to be sent back from the request.
     * @return The response from the server, null if there isn't one, if the status is not OK,
     *         or if there is an exception.
     */
    protected <T> ResponseEntity<T> sendAndReceive(String urlPath,
                                                   HttpMethod method,
                                                   Object requestBody,
                                                   HttpHeaders httpHeaders,
                                                   Class<T> classType,
                                                   Object... urlVariables) {
        // Fails fast with an unchecked exception rather than the null return used for every other
        // failure, so a missing client is not mistaken for a server error.
        if (restClient == null) {
            throw new IllegalStateException("REST client is null.");
        }
        // The caller's headers object is modified in place when one is supplied, so a reused
        // HttpHeaders collects another token value on every call.
        final HttpHeaders headers = this.addTokenHeader(httpHeaders);
        final HttpEntity<Object> entity;
        // A null body produces a headers-only entity, so GET requests send no payload.
        if (requestBody == null) {
            entity = new HttpEntity<>(headers);
        } else {
            entity = new HttpEntity<>(requestBody, headers);
        }
        final String uri = configClientProperties.getRawUri();
        ResponseEntity<T> responseEntity = null;
        try {
            log.debug("Sending request with operation {} with path {}", method.name(), urlPath);
            // RestTemplate fills the {placeholders} in order from urlVariables and URL-encodes
            // them. Three placeholders with two variables makes exchange throw an
            // IllegalArgumentException, which is not caught below and reaches the caller.
            responseEntity = restClient.exchange(uri + urlPath, method, entity, classType, urlVariables);
        } catch (RestClientException e) {
            log.error("Failed to perform {} on the Config Server.", method.name(), e);
        }
        // Reached both after a caught exception and when exchange returns null, so the caller sees
        // one null result either way.
        if (responseEntity == null) {
            log.error("Failed to perform {} on the Config Server. No response received.", method.name());
            return null;
        }
        // Only status 200 counts as success; any other 2xx, such as 201 or 204, is logged and
        // returned as null.
        if (!HttpStatus.OK.equals(responseEntity.getStatusCode())) {
            log.error("Failed to perform {} on the Config Server. Received Status {}",
                      method.name(),
                      responseEntity.getStatusCode());
            return null;
        }
        return responseEntity;
    }

    /**
     * Adds the Token to the HTTP Headers, if the header is not supplied then a new HttpHeaders is created.
     *
     * @param httpHeaders The HTTP Headers to be updated (can be null).
     * @return The HTTP Headers with an additional "X-Config-Token" header if the token is supplied.
     */
    private HttpHeaders addTokenHeader(HttpHeaders httpHeaders) {
        // Headers are created here only when the caller passes none, so the result is never null.
        HttpHeaders headers = httpHeaders;
        if (headers == null) {
            headers = new HttpHeaders();
        }
        final String token = configClientProperties.getToken();
        // A null, empty or whitespace-only token adds no header at all.
        if (StringUtils.hasText(token)) {
            // add appends a value rather than replacing it, so an X-Config-Token already in the
            // caller's headers is kept alongside this one.
            headers.add("X-Config-Token", token);
        }
        return headers;
    }
}
