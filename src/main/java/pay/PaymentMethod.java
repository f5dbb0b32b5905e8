package pay;

/**
 * Contract for payment providers: create a payment and report a display name.
 */
public interface PaymentMethod {

    String createPayment(String playerName, double amount, String outTradeNo);

    String getDisplayName();
}
