package pay;

import java.io.File;

import org.bukkit.configuration.file.FileConfiguration;
import org.yutay.yupay.Yupay;

/**
 * Texts from messages.yml in the data folder; a key the file lacks gives the key itself.
 */
public final class Messages {

    private final FileConfiguration texts;

    public Messages(Yupay plugin) {
        File file = new File(plugin.getDataFolder(), "messages.yml");
        if (!file.exists()) {
            plugin.saveResource("messages.yml", false);
        }
        this.texts = ConfigLoader.load(file);
    }

    // Placeholders come in name, value pairs, e.g. get("alipay-init-success", "mode", mode) fills {mode}.
    public String get(String key, String... placeholders) {
        String text = texts.getString(key, key);
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            text = text.replace("{" + placeholders[i] + "}", String.valueOf(placeholders[i + 1]));
        }
        return text;
    }
}
