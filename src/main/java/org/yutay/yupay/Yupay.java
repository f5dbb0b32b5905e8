package org.yutay.yupay;

import java.io.File;

import org.bukkit.plugin.java.JavaPlugin;

import pay.ConfigUpdater;
import pay.Messages;
import pay.PaymentManager;

/**
 * The plug-in's main class; other plug-ins reach the payment methods through paymentManager.
 */
public final class Yupay extends JavaPlugin {

    public Messages messages;
    public PaymentManager paymentManager;

    @Override
    public void onEnable() {
        messages = new Messages(this);
        // Upgraded before any setting is read.
        ConfigUpdater.updateConfig(this, new File(getDataFolder(), "config.yml"), "config.yml", "config-version", messages);
        paymentManager = new PaymentManager(this);
        paymentManager.enable();
    }

    @Override
    public void onDisable() {
        if (paymentManager != null) {
            paymentManager.disable();
        }
    }
}
