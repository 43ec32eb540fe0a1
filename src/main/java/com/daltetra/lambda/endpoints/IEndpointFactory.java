/*
 * Creates an endpoint handler from its config and the generation context. Callers must still
 * initialise the returned handler, and creation can fail with I/O, SQL or security exceptions.
 */
package com.daltetra.lambda.endpoints;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;

import java.io.IOException;
import java.sql.SQLException;

/** Builds the (not yet initialised) handler of an endpoint. */
public interface IEndpointFactory {
    LambdaEndpointHandler<?> build(LambdaEndpointConfig config, ServiceGenContext ctx)
            throws IOException, SQLException, DKUSecurityException;
}
