// Stand-in for Simple Voice Chat's EventRegistration (other mod's API): registers listeners for voice chat events.
package de.maxhenkel.voicechat.api.events;

import java.util.function.Consumer;

public interface EventRegistration {
    <T extends Event> void registerEvent(Class<T> eventClass, Consumer<T> onEvent);
}
