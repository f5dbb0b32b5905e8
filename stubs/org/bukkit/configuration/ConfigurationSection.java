// Stand-in for the Bukkit server's API: only the members that this plug-in calls.
package org.bukkit.configuration;

import java.util.Set;

public interface ConfigurationSection {

    Set<String> getKeys(boolean deep);

    boolean isConfigurationSection(String path);

    ConfigurationSection getConfigurationSection(String path);
}
