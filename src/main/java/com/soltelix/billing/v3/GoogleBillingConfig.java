/*
 * Google-provider billing configuration that pairs the production-mode flag with a public key
 * string, stored as given.
 */
package com.soltelix.billing.v3;

public class GoogleBillingConfig extends AbstractBillingConfig {

    private final String publicKey;

    public GoogleBillingConfig(boolean requiresProductionMode, String publicKey) {
        super(requiresProductionMode);
        this.publicKey = publicKey;
    }

    public String getPublicKey() {
        return publicKey;
    }
}
