// Stand-in for the platform's audit target settings: audit events as JSON lines in files of a folder.
package com.daltetra.dip.security.audit.model;

public class FsLikeTargetSettings extends AuditTrailTargetSettings {
    public String folder;

    public FsLikeTargetSettings() {
        super("FSLIKE");
    }
}
