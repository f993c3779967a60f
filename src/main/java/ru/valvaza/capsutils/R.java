package ru.valvaza.capsutils;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int ic_stat_name = 2131165271;

        private drawable() {
        }
    }
}
