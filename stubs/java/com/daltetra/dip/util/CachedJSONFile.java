// Stand-in for the platform's JSON-backed file: reads and atomically writes one object as JSON.
package com.daltetra.dip.util;

import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class CachedJSONFile<T> {
    private final File file;
    private final Class<T> clazz;

    public CachedJSONFile(File file, Class<T> clazz) {
        this.file = file;
        this.clazz = clazz;
    }

    /** The parsed file, or a new instance (no-arg constructor) when the file is absent. */
    public synchronized T get() throws IOException {
        if (!file.isFile()) {
            try {
                return clazz.getDeclaredConstructor().newInstance();
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                throw new IllegalStateException("Cannot instantiate " + clazz.getName(), e);
            }
        }
        return JSON.parse(Files.readString(file.toPath(), StandardCharsets.UTF_8), clazz);
    }

    /** Writes to a temp file beside the target, then renames it over the target. */
    public synchronized void write(T obj) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        parent.mkdirs();
        File tmp = File.createTempFile(file.getName(), ".tmp", parent);
        Files.writeString(tmp.toPath(), JSON.json(obj), StandardCharsets.UTF_8);
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
