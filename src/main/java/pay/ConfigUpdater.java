/*
 * Migrates a YAML config file to the bundled template's version. A missing file is simply copied
 * from the jar. An outdated file is backed up and replaced by the bundled template, then refilled
 * with the user's old values for every leaf key the template still contains; after that the
 * version key is stamped and the file saved. Returns true when a file was written, and false when
 * it was already current or a backup or save failed.
 */
package pay;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.yutay.yupay.Yupay;

public final class ConfigUpdater {

    public static boolean updateConfig(Yupay plugin, File configFile,
                                       String resourcePath,
                                       String versionKey,
                                       Messages messages) {
        if (!configFile.exists()) {
            plugin.saveResource(resourcePath, false);
            return true;
        }

        FileConfiguration oldConfig = ConfigLoader.load(configFile);
        int oldVersion = oldConfig.getInt(versionKey, 0);
        // A file without the version key reads as 0 and is therefore always treated as outdated.
        final int LATEST_VERSION = 7;

        if (oldVersion >= LATEST_VERSION) {
            return false;
        }

        plugin.getLogger().info(messages.get("config-updating", "file", configFile.getName()));

        // The backup name carries the old version, for example config.yml.bak3. A failed backup
        // aborts before the file is overwritten.
        File backup = new File(configFile.getParent(),
                configFile.getName() + ".bak" + oldVersion);
        try {
            oldConfig.save(backup);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "无法备份配置文件", e);
            return false;
        }

        plugin.saveResource(resourcePath, true);
        FileConfiguration newConfig = ConfigLoader.load(configFile);

        Set<String> oldKeys = collectKeys(oldConfig);
        Set<String> newKeys = collectKeys(newConfig);

        // Carry over old values only for keys that still exist in the new defaults.
        for (String key : oldKeys) {
            if (newKeys.contains(key)) {
                // Keys dropped from the template are discarded, and keys new to the template keep
                // their default values.
                newConfig.set(key, oldConfig.get(key));
            }
        }

        // The version is set after the merge because the loop above would otherwise copy the old
        // version number back.
        newConfig.set(versionKey, LATEST_VERSION);
        try {
            newConfig.save(configFile);
            plugin.getLogger().info(messages.get("config-updated",
                    "file", configFile.getName(),
                    "version", String.valueOf(LATEST_VERSION)));
            return true;
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, messages.get("config-update-failed", "file", configFile.getName()), e);
            return false;
        }
    }

    private static Set<String> collectKeys(ConfigurationSection section) {
        Set<String> keys = new HashSet<>();
        collectKeysInto(section, "", keys);
        return keys;
    }

    private static void collectKeysInto(ConfigurationSection section, String prefix, Set<String> keys) {
        for (String key : section.getKeys(false)) {
            // Only leaves are collected, as dotted paths, so {a: {b: 1, c: {d: 2}}} yields "a.b"
            // and "a.c.d".
            String fullKey = prefix.isEmpty() ? key : prefix + "." + key;
            if (section.isConfigurationSection(key)) {
                collectKeysInto(section.getConfigurationSection(key), fullKey, keys);
            } else {
                keys.add(fullKey);
            }
        }
    }
}
