// Stand-in for the platform's file helpers.
package com.daltetra.dip.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DKUFileUtils {
    /** Creates the parent folders and an empty file if absent. */
    public static void createIfNotExists(File f) throws IOException {
        f.getAbsoluteFile().getParentFile().mkdirs();
        f.createNewFile();
    }

    /** Deletes a file, or a folder recursively. */
    public static void forceDelete(File f) throws IOException {
        List<Path> paths;
        try (Stream<Path> s = Files.walk(f.toPath())) {
            paths = s.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
        }
        for (Path p : paths) {
            Files.delete(p);
        }
    }
}
