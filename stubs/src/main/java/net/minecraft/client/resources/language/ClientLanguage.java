// Stand-in for Minecraft's ClientLanguage (host; not rebuilt): a language backed by its loaded key -> text map.
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;

import java.util.Map;

public class ClientLanguage extends Language {
    public final Map<String, String> storage;

    public ClientLanguage(Map<String, String> storage) {
        this.storage = storage;
    }

    @Override
    public String getOrDefault(String key, String defaultValue) {
        return this.storage.getOrDefault(key, defaultValue);
    }

    @Override
    public boolean has(String key) {
        return this.storage.containsKey(key);
    }
}
