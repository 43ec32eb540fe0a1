package com.daltetra.lambda.auth;

import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.lambda.model.serverconfig.LambdaServiceConfig;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Service access: a public service lets every call in; otherwise the call must carry one of the
 * service's API keys as `Authorization: Bearer <key>` (none: 401, unknown key: 403).
 */
public class AuthVerificationService {
    @Autowired
    private PasswordEncryptionService passwordEncryptionService;

    public void checkAuth(String serviceId, LambdaServiceConfig config, HttpServletRequest req) throws NotAuthenticatedException, UnauthorizedException {
        if (config.publicAccess) {
            return;
        }
        String key = getBearerKey(req);
        if (key == null) {
            throw new NotAuthenticatedException("No API key given for service " + serviceId);
        }
        if (findKey(config, key) == null) {
            throw new UnauthorizedException("API key not authorized on service " + serviceId);
        }
    }

    /**
     * The service API key the call carries, or null when it carries none that the service knows.
     */
    public QueryAPIKey getApiKeyForInternalCalls(String serviceId, LambdaServiceConfig config, HttpServletRequest req) {
        String key = getBearerKey(req);
        return key == null ? null : findKey(config, key);
    }

    /** Keys may be stored encrypted with the config key; the call carries them in clear. */
    private QueryAPIKey findKey(LambdaServiceConfig config, String key) {
        for (QueryAPIKey k : config.authorizedKeys) {
            if (key.equals(passwordEncryptionService.ensureDecryptedWithConfigKey(k.key))) {
                return k;
            }
        }
        return null;
    }

    /**
     * The key of an `Authorization: Bearer <key>` header, or null when absent or blank.
     */
    static String getBearerKey(HttpServletRequest req) {
        String header = req.getHeader("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        String key = header.substring(7).trim();
        return key.isEmpty() ? null : key;
    }
}
