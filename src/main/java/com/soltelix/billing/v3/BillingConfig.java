/*
 * Contract every billing configuration exposes: whether billing runs in production mode.
 */
package com.soltelix.billing.v3;

public interface BillingConfig {

    boolean isRequiresProductionMode();
}
