/*
 * Boots the API node as a Spring Boot application and declares the beans its controllers and
 * services use. main takes the node directory from the first argument or the apinode.dir system
 * property and reads that node's config once to learn the port. start then hands the directory and
 * port to Spring as default properties. Spring builds a second LambdaContext from apinode.dir, and
 * the audit trail and connections beans read their settings and files from that context. Component
 * scanning covers only the controllers package, so the other injectable services come from the
 * bean methods below.
 */
package com.daltetra.lambda;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.lambda.auth.ApiNodeAuthVerificationService;
import com.daltetra.lambda.auth.AuthVerificationService;
import com.daltetra.lambda.dataload.DataLoadManager;
import com.daltetra.lambda.endpoints.EndpointFactory;
import com.daltetra.lambda.endpoints.IEndpointFactory;
import com.daltetra.lambda.services.AliveService;
import com.daltetra.lambda.services.LambdaAuditTrailTargetFactory;
import com.daltetra.lambda.services.LambdaComputeResourceUsageReportingService;
import com.daltetra.lambda.services.LambdaOpenAPIService;
import com.daltetra.lambda.services.ServicesService;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

/**
 * Starts the API node: `APINodeMain <node dir>` (or -Dapinode.dir=<node dir>), listening on the
 * port of config/server.json.
 */
@SpringBootApplication(scanBasePackages = "com.daltetra.lambda.controllers")
public class APINodeMain {

    public static void main(String[] args) throws IOException {
        // With no argument and no apinode.dir property, the File constructor gets null and throws
        // NullPointerException.
        File nodeDir = new File(args.length > 0 ? args[0] : System.getProperty("apinode.dir"));
        // server.json is read here only to get the port; the lambdaContext bean reads it again
        // from the same directory.
        start(nodeDir, new LambdaContext(nodeDir).getMandatoryConfig().port);
    }

    /** Starts a node on the given port (0: any free port). */
    public static ConfigurableApplicationContext start(File nodeDir, int port) {
        // Logging goes through log4j directly; Spring Boot must not set up its own logging system.
        System.setProperty("org.springframework.boot.logging.LoggingSystem", "none");
        SpringApplication app = new SpringApplication(APINodeMain.class);
        // Default properties have the lowest precedence in Spring, so server.port or apinode.dir
        // set as system properties or environment variables win over these values.
        app.setDefaultProperties(Map.of("server.port", port, "apinode.dir", nodeDir.getAbsolutePath()));
        // run() is called without arguments, so the command-line arguments of main never reach
        // Spring.
        return app.run();
    }

    @Bean
    public LambdaContext lambdaContext(@Value("${apinode.dir}") String nodeDir) throws IOException {
        // apinode.dir comes from the default properties set in start, already made absolute there.
        return new LambdaContext(new File(nodeDir));
    }

    @Bean
    public SpringUtils springUtils() {
        return new SpringUtils();
    }

    @Bean
    public ServicesService servicesService() {
        return new ServicesService();
    }

    @Bean
    public IEndpointFactory endpointFactory() {
        return new EndpointFactory();
    }

    @Bean
    public AuthVerificationService authVerificationService() {
        return new AuthVerificationService();
    }

    @Bean
    public ApiNodeAuthVerificationService apiNodeAuthVerificationService() {
        return new ApiNodeAuthVerificationService();
    }

    @Bean
    public LambdaAuditTrailTargetFactory lambdaAuditTrailTargetFactory() {
        return new LambdaAuditTrailTargetFactory();
    }

    @Bean
    public AuditTrailService auditTrailService(LambdaContext lambdaContext, LambdaAuditTrailTargetFactory factory) {
        // Audit targets come from server.json as it was read when this context was built.
        return new AuditTrailService(lambdaContext.getMandatoryConfig().auditTargets, factory);
    }

    @Bean
    public PasswordEncryptionService passwordEncryptionService() {
        return new PasswordEncryptionService();
    }

    @Bean
    public ConnectionsDAO connectionsDAO(LambdaContext lambdaContext) {
        // Connections are read from <node>/config/connections.json; the second argument is the
        // node directory itself, since getFile() with no parts returns it.
        return new ConnectionsDAO(lambdaContext.getFile("config", "connections.json"), lambdaContext.getFile());
    }

    @Bean
    public DataLoadManager dataLoadManager() {
        return new DataLoadManager();
    }

    @Bean
    public AliveService aliveService() {
        return new AliveService();
    }

    @Bean
    public LambdaOpenAPIService lambdaOpenAPIService() {
        return new LambdaOpenAPIService();
    }

    @Bean
    public LambdaComputeResourceUsageReportingService lambdaComputeResourceUsageReportingService() {
        return new LambdaComputeResourceUsageReportingService();
    }
}
