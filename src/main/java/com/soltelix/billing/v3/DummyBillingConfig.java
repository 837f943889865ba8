/*
 * Billing configuration with no provider key that carries only the production-mode flag.
 */
package com.soltelix.billing.v3;

public class DummyBillingConfig extends AbstractBillingConfig {

    public DummyBillingConfig(boolean requiresProductionMode) {
        super(requiresProductionMode);
    }
}
