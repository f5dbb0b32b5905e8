package pay;

import java.io.File;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Reads a YAML file of the data folder as UTF-8.
 */
public final class ConfigLoader {

    public static FileConfiguration load(File file) {
        return YamlConfiguration.loadConfiguration(file);
    }
}
