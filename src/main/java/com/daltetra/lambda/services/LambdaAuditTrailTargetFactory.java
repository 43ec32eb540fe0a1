/*
 * Builds an audit trail target from its settings by choosing a target class with an instanceof
 * chain on the settings subtype. For event-server settings, the auth key is decrypted on the
 * object returned by JSON.deepCopy, and the node type is passed along. Any other settings type,
 * null included, raises IllegalArgumentException.
 */
package com.daltetra.lambda.services;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.audit.IAuditTrailTargetFactory;
import com.daltetra.dip.security.audit.model.AuditTrailTargetSettings;
import com.daltetra.dip.security.audit.model.EventServerTargetSettings;
import com.daltetra.dip.security.audit.model.FsLikeTargetSettings;
import com.daltetra.dip.security.audit.model.KafkaTargetSettings;
import com.daltetra.dip.security.audit.model.Log4JTargetSettings;
import com.daltetra.dip.security.audit.targets.AuditTarget;
import com.daltetra.dip.security.audit.targets.EventServerTarget;
import com.daltetra.dip.security.audit.targets.FsLikeTarget;
import com.daltetra.dip.security.audit.targets.KafkaTarget;
import com.daltetra.dip.security.audit.targets.Log4JTarget;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

public class LambdaAuditTrailTargetFactory implements IAuditTrailTargetFactory {

    @Autowired
    private PasswordEncryptionService symetricCryptoService;
    
    @Override
    public AuditTarget build(AuditTrailTargetSettings atts) throws IOException, DKUSecurityException, CodedException {
        if (atts instanceof Log4JTargetSettings) {
            return new Log4JTarget((Log4JTargetSettings) atts);
        } else if (atts instanceof EventServerTargetSettings) {
            // The decrypted key is stored on the object returned by JSON.deepCopy; atts itself is
            // never assigned to.
            EventServerTargetSettings ests  = JSON.deepCopy((EventServerTargetSettings) atts);
            ests.authKey = symetricCryptoService.ensureDecryptedWithConfigKey(ests.authKey);
            String nodeType = ApplicationConfigurator.getNodeType().toString();
            // The node type string comes from ApplicationConfigurator; the second and fourth
            // arguments are null.
            return new EventServerTarget(ests, null, nodeType, null);
        } else if (atts instanceof KafkaTargetSettings) {
            return new KafkaTarget((KafkaTargetSettings) atts);
        } else if (atts instanceof FsLikeTargetSettings) {
            return new FsLikeTarget((FsLikeTargetSettings) atts);
        } else {
            // A null atts also ends here, because instanceof is false for null, and the message
            // then reads "Invalid audit target: null".
            throw new IllegalArgumentException("Invalid audit target: " + atts);
        }
    }

}
