/*
 * Base for payment methods that keeps the plugin, its messages and a fixed display name, which
 * subclasses reach through protected fields but cannot override.
 */
package pay;

import org.yutay.yupay.Yupay;

public abstract class AbstractPaymentMethod implements PaymentMethod {

    protected final Yupay plugin;
    protected final Messages messages;

    protected final String displayName;

    public AbstractPaymentMethod(Yupay plugin, String displayName) {
        this.plugin = plugin;
        this.messages = plugin.messages;
        this.displayName = displayName;
    }

    @Override
    public final String getDisplayName() {
        return displayName;
    }
}
