// Stand-in for Paper's FileConfiguration (not Paper's code): the top-level keys of a YAML file, read with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class FileConfiguration {
    private final Map<String, Object> values;

    public FileConfiguration(Path file) {
        values = read(file);
    }

    private static Map<String, Object> read(Path file) {
        try (Reader in = Files.newBufferedReader(file)) {
            Map<String, Object> read = new Yaml().load(in);
            return read == null ? Map.of() : read;
        } catch (NoSuchFileException ex) {
            return Map.of();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Only top-level keys are found; Paper's FileConfiguration also follows dotted paths into
     * nested sections, which here give the fallback.
     */
    public int getInt(String path, int fallback) {
        return values.get(path) instanceof Number number ? number.intValue() : fallback;
    }

    public boolean getBoolean(String path, boolean fallback) {
        return values.get(path) instanceof Boolean value ? value : fallback;
    }
}
