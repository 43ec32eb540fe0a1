package com.daltetra.lambda.auth;

import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.lambda.LambdaContext;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Access to the node's debug and admin routes: the call must carry one of the server's admin API
 * keys as `Authorization: Bearer <key>`.
 */
public class ApiNodeAuthVerificationService {

    @Autowired
    private LambdaContext lambdaContext;

    public void verifyDebugAccess(HttpServletRequest req) throws UnauthorizedException {
        String key = AuthVerificationService.getBearerKey(req);
        if (key == null || !lambdaContext.getMandatoryConfig().adminAPIKeys.contains(key)) {
            throw new UnauthorizedException("An admin API key is required");
        }
    }
}
