// Stand-in for the platform's marker of connections holding encrypted secrets (none here: connections.json holds plain values).
package com.daltetra.dip.connections;

import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;

public interface ConnectionWithEncryptedFields {
    void decryptFields(DSSAuthCtx authCtx, PasswordEncryptionService cryptoService);
}
