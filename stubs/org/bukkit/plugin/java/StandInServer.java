// Stand-in for the Bukkit server: loads the plug-in that plugin.yml on the classpath names,
// enables it with data folder <plugins folder>/<name>, and disables it on "stop" or shutdown.
package org.bukkit.plugin.java;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.logging.Logger;

import org.yaml.snakeyaml.Yaml;

public final class StandInServer {

    public static JavaPlugin enable(File pluginsFolder) throws Exception {
        Map<String, Object> description;
        try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.dataFolder = new File(pluginsFolder, name);
        plugin.logger = Logger.getLogger(name);
        plugin.logger.info("Enabling " + name);
        plugin.onEnable();
        return plugin;
    }

    public static void disable(JavaPlugin plugin) {
        plugin.logger.info("Disabling " + plugin.dataFolder.getName());
        plugin.onDisable();
    }

    public static void main(String[] args) throws Exception {
        JavaPlugin plugin = enable(new File(args.length > 0 ? args[0] : "plugins"));
        Thread shutdownHook = new Thread(() -> disable(plugin));
        Runtime.getRuntime().addShutdownHook(shutdownHook);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while (!"stop".equals(line = console.readLine())) {
            // Without a console it runs until the process is shut down.
            if (line == null) Thread.currentThread().join();
        }
        Runtime.getRuntime().removeShutdownHook(shutdownHook);
        disable(plugin);
        System.exit(0);
    }
}
