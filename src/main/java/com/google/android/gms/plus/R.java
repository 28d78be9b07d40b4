package com.google.android.gms.plus;

public final class R {
    public static final class drawable {
        public static final int ic_plusone_medium_off_client = 2131230915;
        public static final int ic_plusone_small_off_client = 2131230916;
        public static final int ic_plusone_standard_off_client = 2131230917;
        public static final int ic_plusone_tall_off_client = 2131230918;

        private drawable() {
        }
    }

    private R() {
    }
}
