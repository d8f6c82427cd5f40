// Stand-in for Minecraft's Language (host; not rebuilt): the current translation table.
package net.minecraft.locale;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Language {
    private static volatile Language instance = new MapLanguage(new ConcurrentHashMap<>());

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

    /** A language backed by a key -> text map. */
    public static class MapLanguage extends Language {
        private final Map<String, String> entries;

        public MapLanguage(Map<String, String> entries) {
            this.entries = entries;
        }

        @Override
        public String getOrDefault(String key, String defaultValue) {
            return entries.getOrDefault(key, defaultValue);
        }

        @Override
        public boolean has(String key) {
            return entries.containsKey(key);
        }
    }
}
