// Stand-in for Simple Voice Chat's ClientVoicechatInitializationEvent (other mod's API): the client voice chat started.
package de.maxhenkel.voicechat.api.events;

public interface ClientVoicechatInitializationEvent extends ClientEvent {
}
