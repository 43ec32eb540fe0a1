/*
 * Maps an endpoint configuration to the handler object that serves it, choosing by the config's
 * type tag and casting the config to the subclass that tag implies. Five standard model kinds
 * share one prediction handler, and each other supported kind has its own handler class.
 */
package com.daltetra.lambda.endpoints;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.endpoints.custompredict.CustomPythonPredictionEndpointHandler;
import com.daltetra.lambda.endpoints.custompredict.CustomRPredictionEndpointHandler;
import com.daltetra.lambda.endpoints.datasetlookup.DatasetsLookupEndpointHandler;
import com.daltetra.lambda.endpoints.predict.PredictionEndpointHandler;
import com.daltetra.lambda.endpoints.pyfunction.PyFunctionEndpointHandler;
import com.daltetra.lambda.endpoints.rfunction.RFunctionEndpointHandler;
import com.daltetra.lambda.endpoints.sqlquery.SQLQueryEndpointHandler;
import com.daltetra.lambda.model.serverconfig.CustomPythonPredictionEndpointConfig;
import com.daltetra.lambda.model.serverconfig.CustomRPredictionEndpointConfig;
import com.daltetra.lambda.model.serverconfig.DatasetsLookupEndpointConfig;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.serverconfig.PredictionEndpointConfig;
import com.daltetra.lambda.model.serverconfig.PyFunctionEndpointConfig;
import com.daltetra.lambda.model.serverconfig.RFunctionEndpointConfig;
import com.daltetra.lambda.model.serverconfig.SQLQueryEndpointConfig;

import java.io.IOException;
import java.sql.SQLException;

public class EndpointFactory implements IEndpointFactory {

   @Override
   public LambdaEndpointHandler<?> build(LambdaEndpointConfig c, ServiceGenContext ctx)
         throws IOException, SQLException, DKUSecurityException {
      // The casts below rely on the type tag matching the config's runtime class; a config whose
      // tag and class disagree fails with ClassCastException, and a null tag makes the enum switch
      // throw NullPointerException.
      switch (c.type) {
         case STD_PREDICTION:
         case STD_CAUSAL_PREDICTION:
         case STD_MULTITARGET_PREDICTION:
         case STD_FORECAST:
         case STD_CLUSTERING:
            // Standard, causal, multi-target, forecast and clustering endpoints all get the same
            // handler, which must tell these kinds apart from its config.
            return new PredictionEndpointHandler((PredictionEndpointConfig) c);

         case CUSTOM_PREDICTION:
            return new CustomPythonPredictionEndpointHandler((CustomPythonPredictionEndpointConfig) c);

         case CUSTOM_R_PREDICTION:
            return new CustomRPredictionEndpointHandler((CustomRPredictionEndpointConfig) c);

         case R_FUNCTION:
            return new RFunctionEndpointHandler((RFunctionEndpointConfig) c);

         case PY_FUNCTION:
            return new PyFunctionEndpointHandler((PyFunctionEndpointConfig) c);

         case SQL_QUERY:
            return new SQLQueryEndpointHandler((SQLQueryEndpointConfig) c);

         case DATASETS_LOOKUP:
            return new DatasetsLookupEndpointHandler((DatasetsLookupEndpointConfig) c);

         // Any type not listed above lands here, and an Error escapes callers that catch only the
         // declared checked exceptions.
         default:
            throw new Error("unimplemneted");
      }
   }

}
