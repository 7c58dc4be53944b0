/*
 * Holds the result of one purchase request. Public getters give read access, and package-private
 * setters limit filling it in to code in this package, such as PaymentCodes.createPurchase.
 */
package unnamed;

public final class PurchaseInfo {
    private String address;
    private int unitPrice;
    private String content;
    private String description;
    /**
     * Number of messages to send: the requested amount divided by unitPrice.
     */
    private int count;
    /**
     * target and code are set only when the chosen destination starts with X; otherwise they stay
     * null.
     */
    private String target;
    private String code;

    public final int getCount() {
        return this.count;
    }

    public final String getContent() {
        return this.content;
    }

    public final String getAddress() {
        return this.address;
    }

    public final int getUnitPrice() {
        return this.unitPrice;
    }

    public final String getCode() {
        return this.code;
    }

    public final String getTarget() {
        return this.target;
    }

    public final String getDescription() {
        return this.description;
    }

    final void setTarget(String target) {
        this.target = target;
    }

    final void setCode(String code) {
        this.code = code;
    }

    final void setUnitPrice(int unitPrice) {
        this.unitPrice = unitPrice;
    }

    final void setAddress(String address) {
        this.address = address;
    }

    final void setContent(String content) {
        this.content = content;
    }

    final void setDescription(String description) {
        this.description = description;
    }

    final void setCount(int count) {
        this.count = count;
    }
}
