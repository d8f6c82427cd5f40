// Stand-in for Simple Voice Chat's VoicechatClientApi (other mod's API): the client side of the voice chat API.
package de.maxhenkel.voicechat.api;

import org.jetbrains.annotations.Nullable;

public interface VoicechatClientApi {
    @Nullable
    Group getGroup();

    double getVoiceChatDistance();
}
