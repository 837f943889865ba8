/*
 * Base for billing configurations that stores the production-mode flag once at construction and
 * returns it unchanged.
 */
package com.soltelix.billing.v3;

public abstract class AbstractBillingConfig implements BillingConfig {

    private final boolean requiresProductionMode;

    public AbstractBillingConfig(final boolean requiresProductionMode) {
        this.requiresProductionMode = requiresProductionMode;
    }

    @Override
    public boolean isRequiresProductionMode() {
        return requiresProductionMode;
    }
}
