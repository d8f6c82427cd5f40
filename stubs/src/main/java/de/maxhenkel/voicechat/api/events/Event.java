// Stand-in for Simple Voice Chat's Event (other mod's API): an event of the voice chat API.
package de.maxhenkel.voicechat.api.events;

public interface Event {
}
