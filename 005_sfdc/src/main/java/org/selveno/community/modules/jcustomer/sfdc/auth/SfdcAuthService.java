package org.selveno.community.modules.jcustomer.sfdc.auth;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;

import org.selveno.community.modules.jcustomer.sfdc.config.ConnectorConfigService;
import org.json.JSONObject;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Salesforce access token through the OAuth 2.0 JWT bearer flow, from the stored connection: an assertion
 * {@code {iss: clientId, sub: sfUsername, aud: https://login.salesforce.com, exp: now + 3 min}} signed RS256 with the
 * connected app's private key (PKCS#8 PEM), posted to {@code <instanceUrl>/services/oauth2/token}; the
 * {@code access_token} of the answer is kept until {@link #invalidateToken()}.
 */
@Component(service = SfdcAuthService.class, immediate = true)
public class SfdcAuthService {

    private static final Logger logger = LoggerFactory.getLogger(SfdcAuthService.class);
    private static final String GRANT_TYPE = "urn:ietf:params:oauth:grant-type:jwt-bearer";
    private static final String AUDIENCE = "https://login.salesforce.com";
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .build();

    private ConnectorConfigService configService;

    /** The cached token, null until fetched or after invalidation; guarded by this. */
    private String accessToken;

    @Reference
    public void setConfigService(ConnectorConfigService configService) {
        this.configService = configService;
    }

    /** The cached access token, fetched first when there is none; concurrent callers wait for one fetch. */
    public synchronized String getAccessToken() throws Exception {
        if (accessToken == null) {
            accessToken = requestToken();
        }
        return accessToken;
    }

    /** Drops the cached token, so that the next call signs a new assertion. */
    public synchronized void invalidateToken() {
        accessToken = null;
    }

    private String requestToken() throws Exception {
        Map<String, String> cfg = configService.loadConnection();
        String instanceUrl = required(cfg, "instanceUrl").replaceAll("/+$", "");
        String username = required(cfg, "sfUsername");
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String header = b64.encodeToString("{\"alg\":\"RS256\"}".getBytes(StandardCharsets.UTF_8));
        String claims = b64.encodeToString(new JSONObject()
                .put("iss", required(cfg, "clientId"))
                .put("sub", username)
                .put("aud", AUDIENCE)
                .put("exp", Instant.now().getEpochSecond() + 180)
                .toString().getBytes(StandardCharsets.UTF_8));
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(privateKey(required(cfg, "privateKey")));
        signer.update((header + "." + claims).getBytes(StandardCharsets.US_ASCII));
        String assertion = header + "." + claims + "." + b64.encodeToString(signer.sign());

        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(instanceUrl + "/services/oauth2/token"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("grant_type=" + URLEncoder.encode(GRANT_TYPE, StandardCharsets.UTF_8)
                        + "&assertion=" + assertion))
                .timeout(Duration.ofSeconds(30))
                .build();
        HttpResponse<String> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
        String token = resp.statusCode() == 200 ? new JSONObject(resp.body()).optString("access_token", "") : "";
        if (token.isBlank()) {
            throw new IllegalStateException("[SFDC-Auth] Token request failed HTTP " + resp.statusCode() + ": " + resp.body());
        }
        logger.info("[SFDC-Auth] Access token obtained for {} at {}", username, instanceUrl);
        return token;
    }

    /** The RSA key of a PKCS#8 PEM ({@code -----BEGIN PRIVATE KEY-----}); text around the block is ignored. */
    private static PrivateKey privateKey(String pem) throws Exception {
        int begin = pem.indexOf("-----BEGIN PRIVATE KEY-----");
        int end = pem.indexOf("-----END PRIVATE KEY-----");
        if (begin < 0 || end < begin) {
            throw new IllegalArgumentException("privateKey must be a PKCS#8 PEM (-----BEGIN PRIVATE KEY-----)");
        }
        String body = pem.substring(begin + "-----BEGIN PRIVATE KEY-----".length(), end).replaceAll("\\s", "");
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(body)));
    }

    private static String required(Map<String, String> cfg, String key) {
        String value = cfg.get(key);
        if (value == null || value.isBlank()) {
            throw new IllegalStateException("[SFDC-Auth] Connection setting '" + key + "' is not set");
        }
        return value.trim();
    }
}
