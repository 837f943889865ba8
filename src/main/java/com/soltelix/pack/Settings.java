/*
 * Central compile-time constants for the app: the crash-reporting key, billing timings and product
 * catalogs, and data download locations and folder names. Billing holds two catalogs:
 * SUBSCRIPTION_ENTRIES pairs a monthly SKU and a yearly SKU with their prices, and
 * LIFETIME_ENTRIES groups one-time purchase SKUs into rows ordered by discount level. The holder
 * classes have private constructors, so only their static members are used.
 */
package com.soltelix.pack;

public final class Settings {

    public static final boolean DEBUG_SUB = false;

    public static final class BugSense {
        public static final String API = "YOUR_BUGSENSE_API_KEY";

        private BugSense() {
        }
    }

    public static final class Billing {
        /**
         * 259200000 ms is 72 hours, which is three days.
         */
        public static final long LEGACY_TRIAL_DURATION = 259200000l; // ms
        public static final long LEGACY_TRIAL_CHECK_INTERVAL = 3600000l; // ms (1h)
        public static final long INVALID_TIME_COMPENSATION = 86400000l; // ms (1d);

        /**
         * Rows at index 2 and 4 hold identical SKUs and prices, and every row after the first
         * shares the sub_month_2.99 monthly SKU and differs only in the yearly one.
         */
        public static final SubscriptionEntry[] SUBSCRIPTION_ENTRIES = {
                new SubscriptionEntry("sub_month", 0.99f, "sub_year", 5.99f),
                new SubscriptionEntry("sub_month_2.99", 2.99f, "sub_year_8.99", 8.99f),
                new SubscriptionEntry("sub_month_2.99", 2.99f, "sub_year_11.99", 11.99f),
                new SubscriptionEntry("sub_month_2.99", 2.99f, "sub_year_17.99", 17.99f),
                new SubscriptionEntry("sub_month_2.99", 2.99f, "sub_year_11.99", 11.99f)
        };

        /**
         * Each row lists one product at discount levels 0, 1 and 2, matching array position. In
         * every entry discount equals fullPrice minus price; for example, 21.99 - 2.99 = 19.00.
         * Rows 0 and 2 reuse the same SKUs with slightly different discounted prices.
         */
        public static final LifetimeEntry[][] LIFETIME_ENTRIES = {
                {
                        new LifetimeEntry("purchase", 21.99f, 21.99f, 0.00f, 0),
                        new LifetimeEntry("purchase_with_discount_1", 19.00f, 21.99f, 2.99f, 1),
                        new LifetimeEntry("purchase_with_discount_2", 16.00f, 21.99f, 5.99f, 2)
                },
                {
                        new LifetimeEntry("lifetime", 32.99f, 32.99f, 0.00f, 0),
                        new LifetimeEntry("lifetime_with_discount_1", 29.99f, 32.99f, 3.00f, 1),
                        new LifetimeEntry("lifetime_with_discount_2", 26.99f, 32.99f, 6.00f, 2)
                },
                {
                        new LifetimeEntry("purchase", 21.99f, 21.99f, 0.00f, 0),
                        new LifetimeEntry("purchase_with_discount_1", 18.99f, 21.99f, 3.00f, 1),
                        new LifetimeEntry("purchase_with_discount_2", 15.99f, 21.99f, 6.00f, 2)
                }
        };

        private Billing() {
        }

        public static class SubscriptionEntry {

            public final String monthSku;
            public final float monthPrice;

            public final String yearSku;
            public final float yearPrice;

            public SubscriptionEntry(final String monthSku, final float monthPrice, final String yearSku, final float yearPrice) {
                this.monthSku = monthSku;
                this.monthPrice = monthPrice;
                this.yearSku = yearSku;
                this.yearPrice = yearPrice;
            }
        }

        /**
         * Immutable value holder whose constructor stores the five values unchecked, so the
         * relation fullPrice - price = discount holds only because the data above keeps it.
         */
        public static class LifetimeEntry {

            public final String sku;
            public final float price;
            public final float fullPrice;
            public final float discount;
            public final int discountLevel;

            public LifetimeEntry(final String sku, final float price, final float fullPrice, final float discount, final int discountLevel) {
                this.sku = sku;
                this.price = price;
                this.fullPrice = fullPrice;
                this.discount = discount;
                this.discountLevel = discountLevel;
            }
        }
    }

    public static final float SPLASH_DURATION = 2000f;
    public static final String DATA_URL = "http://downloads.example/data/";
    public static final String DATA_FILE = "data4.json";
    public static final String DATA_ICONS_DIR = "icons/";
    public static final String NEWS_FILE = "news.json";
    public static final String INTERNAL_APKS_DIR = "apks";
    public static final String EXTERNAL_APKS_DIR = "Soltelix_All-in-One";
    /**
     * Same string as Manifest.permission.SECURE in both packages.
     */
    public static final String SECURE_PERMISSION = "com.soltelix.pack.SECURE";

    private Settings() {
    }
}
