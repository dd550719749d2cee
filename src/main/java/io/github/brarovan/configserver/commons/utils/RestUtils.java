package io.github.brarovan.configserver.commons.utils;

import io.pivotal.spring.cloud.service.config.ConfigClientOAuth2ResourceDetails;

import org.springframework.cloud.config.client.ConfigClientProperties;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.client.support.BasicAuthorizationInterceptor;
import org.springframework.security.oauth2.client.OAuth2RestTemplate;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

/**
 * Builds the REST clients used by ConfigAccessor to talk to the Config Server.
 */
public final class RestUtils {

    /**
     * Only static factory methods; the class is never instantiated.
     */
    private RestUtils() {
    }

    /**
     * Creates a REST client for the Config Server, using HTTP basic authentication when the properties hold a
     * password, either set directly or in the user info of the URI.
     * The X-Config-Token header is not added here; ConfigAccessor adds it on each request.
     *
     * @param configClientProperties The Config Client Properties for the Config Server to connect to.
     * @param readTimeout The read timeout, in milliseconds, to use for the REST client.
     * @return The REST client.
     */
    public static RestTemplate createConfigServerClient(ConfigClientProperties configClientProperties,
                                                        int readTimeout) {
        final SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
        // The read timeout is in milliseconds and bounds each wait for response data; with 0 the
        // underlying HttpURLConnection waits without limit. The connect timeout keeps the factory
        // default.
        requestFactory.setReadTimeout(readTimeout);
        final RestTemplate restTemplate = new RestTemplate(requestFactory);
        // getUsername and getPassword read the credentials from the URI when they stand there.
        final String password = configClientProperties.getPassword();
        // Basic auth is added only for a non-blank password; with a null or blank one, requests go
        // out without credentials even when a username is set.
        if (StringUtils.hasText(password)) {
            restTemplate.getInterceptors().add(
                    new BasicAuthorizationInterceptor(configClientProperties.getUsername(), password));
        }
        return restTemplate;
    }

    /**
     * Creates a REST client for the Config Server that obtains an OAuth2 access token with the client credentials
     * grant and sends it as a bearer token on each request.
     *
     * @param configClientOAuth2ResourceDetails The Client Properties to use to connect to the Config Server.
     * @return The REST client.
     */
    public static RestTemplate createConfigServerClient(
            ConfigClientOAuth2ResourceDetails configClientOAuth2ResourceDetails) {
        // Neither a read timeout nor basic auth is set here; the OAuth2 details alone decide how
        // the client authenticates.
        return new OAuth2RestTemplate(configClientOAuth2ResourceDetails);
    }
}
