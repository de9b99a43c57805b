package com.zallador.controlplane.agentsdk.core.client;

import com.zallador.controlplane.agentsdk.api.SdkLogger;
import com.zallador.controlplane.agentsdk.api.client.http.ConnectionException;
import com.zallador.controlplane.agentsdk.api.client.http.SdkHttpClient;
import com.zallador.controlplane.agentsdk.api.client.http.SdkHttpRequest;
import com.zallador.controlplane.agentsdk.api.client.http.SdkHttpResponse;
import com.zallador.controlplane.agentsdk.api.config.HttpConnectionConfig;
import com.zallador.controlplane.agentsdk.api.config.TlsConfig;
import com.zallador.controlplane.agentsdk.core.client.utils.CustomKeyManager;
import com.zallador.controlplane.agentsdk.core.client.utils.InputStreamDecoder;
import com.zallador.controlplane.agentsdk.core.log.DefaultAgentLogger;
import com.zallador.controlplane.agentsdk.model.ResponseType;

import io.netty.channel.ChannelOption;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.timeout.ReadTimeoutHandler;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.netty.http.client.HttpClient;
import reactor.netty.resources.ConnectionProvider;
import reactor.util.retry.Retry;

/**
 * Concrete implementation of the {@link SdkHttpClient} interface that handles HTTP requests 
 * with TLS configuration, connection pooling, and caching of clients and key material.
 * <p>
 * This client uses the Spring WebFlux {@code WebClient} on top of Reactor Netty to set up 
 * reactive HTTP requests.
 * </p>
 */
public final class DefaultHttpClient implements SdkHttpClient {

    /**
     * Used for any request that carries no TlsConfig of its own.
     */
    private final TlsConfig tlsConfig; // Default TlsConfig from builder
    /**
     * May be null. In that case every connection setting falls back to the defaults below.
     */
    private final HttpConnectionConfig connectionConfig; // Default HttpConnectionConfig from builder
    private final SdkLogger logger;
	
	private final Map<String, WebClient> webClientCache = new ConcurrentHashMap<>();
	private final Map<String, TrustManagerFactory> trustManagerFactoryCache = new ConcurrentHashMap<>();
	private final Map<String, KeyStore> keyStoreCache = new ConcurrentHashMap<>();
	private final Map<String, KeyManager> keyManagerCache = new ConcurrentHashMap<>();
	
	// Default values to use if not specified in the request or default config
	private static final int DEFAULT_CONNECTION_TIMEOUT = 10; // seconds
    /**
     * Zero retries means one attempt per call unless the request or config asks for more.
     */
    private static final int DEFAULT_MAX_RETRIES = 0;
    private static final int DEFAULT_RETRY_INTERVAL = 5; // seconds
    /**
     * Maximum connections in each WebClient's own pool.
     */
    private static final int DEFAULT_MAX_CONNECTIONS = 5;
    private static final Class<String> DEFAULT_RESPONSE_TYPE = String.class;
    /**
     * In seconds. Fixed for every connection, with no per-request override.
     */
    private static final int DEFAULT_READ_TIMEOUT =  10;
    /**
     * In seconds. This is the limit for each attempt, applied before retries.
     */
    private static final int DEFAULT_OVERALL_TIMEOUT =  60;
	
    private DefaultHttpClient(Builder builder) {
    	this.tlsConfig = builder.tlsConfig;
    	this.connectionConfig = builder.connectionConfig;
        // With no logger given, falls back to the SDK's default logger for this class.
        this.logger = builder.logger != null ? builder.logger : DefaultAgentLogger.getInstance(DefaultHttpClient.class);
    }

	public SdkHttpResponse executeGet(SdkHttpRequest request) throws ConnectionException {
		logger.trace("Executing GET request");

		WebClient webClient = getWebClient(request);

		// Perform the GET request and capture the response
		WebClient.ResponseSpec responseSpec = webClient.get().uri(request.getUrl())
				.headers(httpHeaders -> applyHeaders(httpHeaders, request.getHeaders())).retrieve();

		// Handle the response
		return handleWebClientResponse(responseSpec, request);
	}

    @Override
	public SdkHttpResponse executePost(SdkHttpRequest request) throws ConnectionException {
		logger.trace("Executing POST request");

		// Get the WebClient including the SSL and Connection build
		WebClient webClient = getWebClient(request);

		// Perform the POST request and capture the response
		WebClient.ResponseSpec responseSpec = webClient.post().uri(request.getUrl())
				.headers(httpHeaders -> applyHeaders(httpHeaders, request.getHeaders()))
				.body(BodyInserters.fromValue(request.getBody())).retrieve();

		// Handle the response
		return handleWebClientResponse(responseSpec, request);
	}

	@Override
	public SdkHttpResponse executePut(SdkHttpRequest request) throws ConnectionException {
		logger.trace("Executing PUT request");

		// Get the WebClient including the SSL and Connection build
		WebClient webClient = getWebClient(request);

		// Perform the PUT request and capture the response
		WebClient.ResponseSpec responseSpec = webClient.put().uri(request.getUrl())
				.headers(httpHeaders -> applyHeaders(httpHeaders, request.getHeaders()))
				.body(BodyInserters.fromValue(request.getBody())).retrieve();

		// Handle the response
		return handleWebClientResponse(responseSpec, request);
	}

    @Override
    public SdkHttpResponse executeDelete(SdkHttpRequest request) throws ConnectionException {
        logger.trace("Executing DELETE request");

        WebClient webClient = getWebClient(request);
        WebClient.ResponseSpec responseSpec = webClient.delete()
                .uri(request.getUrl())
                .headers(httpHeaders -> applyHeaders(httpHeaders, request.getHeaders()))
                .retrieve(); // Retrieve the response

        return handleWebClientResponse(responseSpec, request);
    }
    
    
	/**
	 * The key is the host alone for plain http, and host plus "_" plus the key alias for https
	 * with a TlsConfig. Port, truststore, passwords and timeouts are not part of it, so a cached
	 * client keeps the connection timeout and TLS material of the request that first built it.
	 */
	WebClient getWebClient(SdkHttpRequest request) throws ConnectionException {
		String cacheKey = "";
		// String.valueOf turns a missing host into "null" rather than failing, so every URL
		// without a host shares the key "null".
		String host = String.valueOf(URI.create(request.getUrl()).getHost());
		WebClient webClient;

		// Build the key for caching the WebClient
		if (!request.getUrl().startsWith("https")) {
			cacheKey = host;
		} else {
			TlsConfig tlsConfig = this.tlsConfig; // Use the default TlsConfig from the builder

			// If the request has a specific TlsConfig, override the default
			if (request.getTlsConfig() != null) {
				tlsConfig = request.getTlsConfig();
			}

			// Build the key based on the request host and the TLS configuration (if present)
			cacheKey = (tlsConfig != null) ? host + "_" + tlsConfig.getKeyAlias() : host;
		}
		
		// Check if the WebClient exists in the cache or cache the WebClient
		webClient = webClientCache.get(cacheKey);
		if (webClient != null) {
			logger.trace("Getting WebClient from Cache");
		} else {
			webClient = buildWebClient(request);
			webClientCache.put(cacheKey, webClient);
		}

		return webClient;
	}
	
	private WebClient buildWebClient(SdkHttpRequest request) throws ConnectionException {
		WebClient webClient;

		// Check if URL is HTTP (non-secure)
		if (!request.getUrl().startsWith("https")) {
			logger.trace("Creating WebClient without SSL Context");
			return defaultWebClient(request);
		}

		try {
			TlsConfig tlsConfig = this.tlsConfig; // Use the default TlsConfig from the builder

			// If the request has a specific TlsConfig, override the default
			if (request.getTlsConfig() != null) {
				tlsConfig = request.getTlsConfig();
			}

			// If no SSL Config is available, fall back to HTTP WebClient
			if (tlsConfig == null) {
				logger.trace("Creating WebClient without SSL Context");
				return defaultWebClient(request);
			}

			// Determine if Two-way (mutual TLS) SSL is needed
			boolean isTwoWaySSL = tlsConfig.getKeyAlias() != null && tlsConfig.getKeyPassword() != null;

			// Build the SSL Connection
			webClient = buildSslConnection(tlsConfig, isTwoWaySSL, getConnectionTimeout(request));

		} catch (SSLException e) {
			logger.info("SSL Exception occurred");
			throw new ConnectionException("SSL Exception occurred", e);
		}

		return webClient;
	}

	private WebClient defaultWebClient(SdkHttpRequest request) {

		// Plain client: no SSL context, same pool size and timeout rules as the TLS path.
		HttpClient httpClient = HttpClient.create(getConnectionProvider())
				.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, getConnectionTimeout(request))
				.doOnConnected(conn -> conn.addHandlerLast(new ReadTimeoutHandler(DEFAULT_READ_TIMEOUT, TimeUnit.SECONDS)));

		return WebClient.builder().clientConnector(new ReactorClientHttpConnector(httpClient))
				.codecs(configurer -> configurer.customCodecs().register(new InputStreamDecoder())).build();
	}

    private WebClient buildSslConnection(TlsConfig tlsConfig, boolean isTwoWaySSL, int connectionTimeout)
			throws SSLException, ConnectionException {

		if (isTwoWaySSL)
			logger.trace("Building Mutual(Two-way) SSL Connection");
		else
			logger.trace("Building One-way SSL Connection");

		// Initialize the Netty SSL Context Builder
		SslContext sslContext;
		try {
			// The trust manager is always set, so even one-way TLS needs a truststore path and
			// password.
			SslContextBuilder sslContextBuilder = SslContextBuilder.forClient().trustManager(
					getTrustManagerFactory(tlsConfig.getTruststorePath(), tlsConfig.getTruststorePassword()));

			if (isTwoWaySSL) {
				sslContextBuilder.keyManager(
						getKeyManager(tlsConfig.getKeystorePath(), tlsConfig.getKeystorePassword(), tlsConfig.getKeyAlias(), tlsConfig.getKeyPassword()));
			}

			sslContext = sslContextBuilder.build();
		} catch (SSLException e) {
			// Rewrapped as a new SSLException, so buildWebClient reports it as a
			// ConnectionException.
			throw new SSLException(e);
		}

		// Create Netty HttpClient
		HttpClient httpClient = HttpClient.create(getConnectionProvider())
				.secure(sslContextSpec -> sslContextSpec.sslContext(sslContext))
				.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, connectionTimeout)
				.doOnConnected(conn -> conn.addHandlerLast(new ReadTimeoutHandler(DEFAULT_READ_TIMEOUT, TimeUnit.SECONDS)));

		return WebClient.builder().clientConnector(new ReactorClientHttpConnector(httpClient))
				.codecs(configurer -> configurer.customCodecs().register(new InputStreamDecoder())).build();
	}
    

	/**
	 * Create Reactor Netty connection pool
	 */
	private ConnectionProvider getConnectionProvider() {
		Integer maxConnections = DEFAULT_MAX_CONNECTIONS;
		if (connectionConfig != null && connectionConfig.getMaxConnections() != null) {
			maxConnections = connectionConfig.getMaxConnections();
		}
		// Every built WebClient gets its own pool, so the connection limit applies per cached
		// client, not across the whole client.
		return ConnectionProvider.builder("connection-pool").maxConnections(maxConnections).build();
	}

	/**
	 * Retrieves a {@code TrustManagerFactory} from the cache or builds a new one 
	 * using the specified truststore path and password.
	 *
	 * @param truststore The path to the truststore file.
	 * @param truststorePassword The password for the truststore.
	 * @return A {@code TrustManagerFactory} initialized with the given truststore.
	 * @throws ConnectionException If an error occurs while loading the truststore 
	 * or initializing the {@code TrustManagerFactory}.
	 */
	private TrustManagerFactory getTrustManagerFactory(String truststore, String truststorePassword)
			throws ConnectionException {

		// Cached by truststore path only. A later request with the same path but a different
		// password reuses the factory loaded with the first password.
		TrustManagerFactory tmf = trustManagerFactoryCache.get(truststore);
		if (tmf != null) {
			logger.trace("Getting trust manager from cache");
		} else {
			tmf = buildTrustManagerFactory(truststore, truststorePassword);
			trustManagerFactoryCache.put(truststore, tmf);
		}
		
		return tmf;
	}


	private TrustManagerFactory buildTrustManagerFactory(String truststorePath, String truststorePassword)
			throws ConnectionException {

		try {
			// Load the truststore from the specified path
			KeyStore truststore = KeyStore.getInstance(KeyStore.getDefaultType());
			try (
					FileInputStream truststoreFile = new FileInputStream(truststorePath)) {
				// The truststore password must be non-null. A null password throws
				// NullPointerException, which is not one of the caught types.
				truststore.load(truststoreFile, truststorePassword.toCharArray());
			}

			// Initialize the TrustManagerFactory with the loaded truststore
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(truststore);

			return tmf;

		} catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
			logger.error("Error building Trust Manager Factory : ", e);
			throw new ConnectionException("Error building Trust Manager Factory : ", e);
		}
	}

	/**
	 * Retrieves a {@code KeyManager} from the cache or builds a new one 
	 * using the given keystore, passwords and key alias.
	 * Caches the key manager after creation.
	 *
	 * @return A {@code KeyManager} initialized with the keystore and password.
	 * @throws ConnectionException If an error occurs during the initialization.
	 */
	private KeyManager getKeyManager(String keystore, String keystorePassword, String keyAlias, String keyPassword)
			throws ConnectionException {

		// The path and alias are joined directly. Neither password is part of the key, so the
		// first key manager built for a path and alias is reused.
		String keyManagerKey = keystore + keyAlias; // Keystore path and key alias form the cache key
		KeyManager keyManager = keyManagerCache.get(keyManagerKey);
		if (keyManager != null) {
			logger.trace("Getting key manager from cache");
		} else {
			keyManager = buildKeyManager(keystore, keystorePassword, keyAlias, keyPassword);
			keyManagerCache.put(keyManagerKey, keyManager);
		}

		return keyManager;
	}

	/**
	 * Builds a {@link KeyManager} by loading the keystore from the file system
	 * and initializing it with the provided password.
	 *
	 * @return A {@link KeyManager} instance for use in SSL/TLS configuration.
	 * @throws ConnectionException If an error occurs during keystore loading or KeyManager initialization.
	 */
	private KeyManager buildKeyManager(String keystorePath, String keystorePassword, String keyAlias, String keyPassword)
			throws ConnectionException {

		try {
			// Load the keystore from the specified path
			KeyStore keystore = keyStoreCache.get(keystorePath); // Caching the keystore
			if (keystore == null) {
				keystore = KeyStore.getInstance(KeyStore.getDefaultType());
				try (FileInputStream keystoreFile = new FileInputStream(keystorePath)) {
					// The keystore password must be non-null for the same reason as the truststore
					// password.
					keystore.load(keystoreFile, keystorePassword.toCharArray());
				}
				keyStoreCache.put(keystorePath, keystore);
			} else {
				logger.trace("Getting key store from cache");
			}

			// Create the key manager for the given alias from the loaded keystore
			return new CustomKeyManager(keystore, keyAlias, keyPassword);

		} catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
			logger.error("Error building Key Manager Factory : ", e);
			throw new ConnectionException("Error building KeyManagerFactory: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Handles the response from a WebClient request by processing both successful responses 
	 * and errors such as 4XX and 5XX client and server errors.
	 * <p>
	 * The method retrieves the response as a {@link ResponseEntity}, applying timeout, retries, 
	 * and error handling as specified in the provided {@link SdkHttpRequest}. If the request 
	 * fails due to a {@link WebClientResponseException}, it extracts 
	 * the status code and returns the status to the client.
	 * </p>
	 * 
	 * @param responseSpec the {@link WebClient.ResponseSpec} object containing the response information
	 * @param request the {@link SdkHttpRequest} object that contains the original request details
	 * @return the {@link SdkHttpResponse} containing the response details, including status code and body
	 * @throws ConnectionException if an error occurs during the handling or processing of the response
	 */
	private SdkHttpResponse handleWebClientResponse(WebClient.ResponseSpec responseSpec, SdkHttpRequest request)
	        throws ConnectionException {

	    ResponseEntity<?> response;
	    // retrieve() turns 4xx and 5xx replies into WebClientResponseException, so these are
	    // retried as well and then returned as a response, not thrown.
	    try {
	        // Get the class type for the response entity
	        Class<?> clazz = getResponseType(request);

	        // Perform the WebClient call with the response type
	        response = responseSpec.toEntity(clazz)
	                .timeout(Duration.ofSeconds(DEFAULT_OVERALL_TIMEOUT))
	                .retryWhen(Retry.fixedDelay(getMaxRetries(request), Duration.ofSeconds(getRetryInterval(request)))
	                        .doBeforeRetry(retrySignal -> {
	                            Throwable failure = retrySignal.failure();
	                            logger.info("Error before retry: " + failure.getClass() + " " + failure.getMessage());
	                        })
	                        .onRetryExhaustedThrow((retryBackoffSpec, retrySignal) -> retrySignal.failure()))
	                .block();
	    } catch (WebClientResponseException ex) {
	        return handleWebClientResponseException(ex);
	    } catch (RuntimeException ex) {
        	logger.info("Http Client failed to process request. Response Entity creation failed");
	        throw new ConnectionException("Http Client failed to process request. Response Entity creation failed", ex);
	    }
	    return buildSdkHttpResponse(response);
	}

	private SdkHttpResponse buildSdkHttpResponse(ResponseEntity<?> response) throws ConnectionException {
		SdkHttpResponse agentHttpResponse = null;

		// block() returns null when the call completes without emitting an entity.
		if (response != null) {
			Object body = response.getBody();
			// The status is read from the entity, and the reason phrase of a known status becomes
			// the status message.
			HttpStatusCode status = response.getStatusCode();
			int statusCode = status.value();
			String statusMessage = status instanceof HttpStatus known ? known.getReasonPhrase() : null;

			logger.trace("Request execution successful");
			agentHttpResponse = new SdkHttpResponse.Builder(statusCode).statusMessage(statusMessage).body(body).build();
		} else {
			logger.info("Response entity creation failed. Response entity is null");
			throw new ConnectionException("Response entity creation failed. Response entity is null");
		}
		return agentHttpResponse;
	}

	private int getConnectionTimeout(SdkHttpRequest request) {
		Integer connTimeout = request.getConnectionTimeout();
		if (connTimeout == null && connectionConfig != null) {
			connTimeout = connectionConfig.getConnectionTimeout();
		}
		connTimeout = connTimeout != null ? connTimeout : DEFAULT_CONNECTION_TIMEOUT;
		// Converts seconds to milliseconds. The default of 10 gives 10000. Precedence is request,
		// then connectionConfig, then the default.
		return connTimeout * 1000;
	}
    
    private int getMaxRetries(SdkHttpRequest request) {
    	Integer maxRetries = request.getMaxRetries(); 
    	if (maxRetries == null && connectionConfig != null) {
    		maxRetries = connectionConfig.getMaxRetries();
    	}
    	// Same precedence as the connection timeout. A result of 0 disables retries.
    	return maxRetries != null ? maxRetries : DEFAULT_MAX_RETRIES; 
    }
	
	private int getRetryInterval(SdkHttpRequest request) {
		Integer retryInterval = request.getRetryInterval(); 
    	if (retryInterval == null && connectionConfig != null) {
    		retryInterval = connectionConfig.getRetryInterval();
    	}
    	
		// Interval in seconds between retries, used with Duration.ofSeconds.
		return retryInterval != null ? retryInterval : DEFAULT_RETRY_INTERVAL; 
	}

    private Class<?> getResponseType(SdkHttpRequest request) {
        if (request.getResponseType() != null) {
            // Any other ResponseType, or none, falls back to String.
            if (ResponseType.STREAM.equals(request.getResponseType())) {
                return InputStream.class;
            } else if (ResponseType.STRING.equals(request.getResponseType())) {
                return String.class;
            }
        }
        return DEFAULT_RESPONSE_TYPE;
    }
    private void applyHeaders(HttpHeaders httpHeaders, Map<String, String> headers) {
        if (headers != null) {
            // add appends values, so a header the connector already set gains a second value
            // rather than being replaced. A null map adds nothing.
            headers.forEach(httpHeaders::add);
        }
    }
	/**
	 * Handles exceptions that occur during the processing of WebClient responses.
	 * <p>
	 * The method extracts the status code and reason phrase from the 
	 * {@link WebClientResponseException}, logs the error details, and creates 
	 * an {@link SdkHttpResponse} with a status message and body.
	 * </p>
	 * 
	 * @param ex the {@link WebClientResponseException} to handle
	 * @return an {@link SdkHttpResponse} representing the error details
	 */
    private SdkHttpResponse handleWebClientResponseException(WebClientResponseException ex) {
        SdkHttpResponse agentHttpResponse;
        // HTTP error replies become an ordinary SdkHttpResponse carrying the status and the body
        // as a string. Callers must check the status code, because no exception is raised.
        HttpStatusCode httpStatus = ex.getStatusCode();
        int statusCode = httpStatus.value();
        String statusMessage = httpStatus instanceof HttpStatus known ? known.getReasonPhrase() : ex.getStatusText();
        String body = ex.getResponseBodyAsString();
        if (httpStatus.is4xxClientError()) {
            logger.info("4XX Error : " + body);
        } else if (httpStatus.is5xxServerError()) {
            logger.info("5XX Error : " + body);
        } else {
        	logger.info("Unknown Error in WebClientResponse: " + body);
        }

		agentHttpResponse = new SdkHttpResponse.Builder(statusCode).statusMessage(statusMessage).body(body).build();
        return agentHttpResponse;
    }
    
    /**
     * Builder class for creating instances of {@link DefaultHttpClient}.
     * This builder allows for configuration of TLS and connection settings.
     */
    public static class Builder {
        private TlsConfig tlsConfig;
        private HttpConnectionConfig connectionConfig;
		private SdkLogger logger;
        
        /**
    	 * Specifies the {@link TlsConfig} to use for HTTPS connections.
    	 *
    	 * @param tlsConfig the TLS configuration containing keystore, truststore, and password details
    	 * @return the current {@code Builder} instance
    	 */
        public Builder tlsConfig(TlsConfig tlsConfig) {
            this.tlsConfig = tlsConfig;
            return this;
        }

        /**
    	 * Sets the connection configuration for the client.
    	 *
    	 * @param connectionConfig the HTTP connection configuration
    	 * @return the current {@code Builder} instance
    	 */
        public Builder connectionConfig(HttpConnectionConfig connectionConfig) {
            this.connectionConfig = connectionConfig;
            return this;
        }

        /**
    	 * Sets the logger for the client.
    	 *
    	 * @param logger the logger instance
    	 * @return the current {@code Builder} instance
    	 */
		public Builder logger(SdkLogger logger) {
		    this.logger = logger;
		    return this;
		}

        /**
         * Builds a new instance of {@link DefaultHttpClient}.
         *
         * @return A configured {@link DefaultHttpClient} instance.
         */
        public DefaultHttpClient build() {
            return new DefaultHttpClient(this);
        }
    }
}
