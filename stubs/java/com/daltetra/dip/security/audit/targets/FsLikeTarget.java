// Stand-in for the platform's file audit target: JSON lines appended to one file per day in a folder.
package com.daltetra.dip.security.audit.targets;

import com.daltetra.dip.security.audit.model.FsLikeTargetSettings;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;

/** Writes to &lt;folder&gt;/audit-&lt;yyyy-MM-dd&gt;.log (local date). */
public class FsLikeTarget implements AuditTarget {
    private final Path folder;

    public FsLikeTarget(FsLikeTargetSettings settings) throws IOException {
        folder = Path.of(settings.folder);
        Files.createDirectories(folder);
    }

    @Override
    public synchronized void send(JsonObject event) throws IOException {
        Path file = folder.resolve("audit-" + LocalDate.now() + ".log");
        Files.writeString(file, event.toString() + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
