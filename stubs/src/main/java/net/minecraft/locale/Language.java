// Stand-in for Minecraft's Language (host; not rebuilt): the current translation table.
package net.minecraft.locale;

public abstract class Language {
    /** Until a language is loaded, every key stands for itself. */
    private static volatile Language instance = new Language() {
        @Override
        public String getOrDefault(String key, String defaultValue) {
            return defaultValue;
        }

        @Override
        public boolean has(String key) {
            return false;
        }
    };

    public static Language getInstance() {
        return instance;
    }

    public static void inject(Language language) {
        instance = language;
    }

    public abstract String getOrDefault(String key, String defaultValue);

    public abstract boolean has(String key);

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }
}
