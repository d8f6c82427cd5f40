// Stand-in for Simple Voice Chat's ClientVoicechatConnection (other mod's internals): the client's voice connection.
package de.maxhenkel.voicechat.voice.client;

public class ClientVoicechatConnection {
}
