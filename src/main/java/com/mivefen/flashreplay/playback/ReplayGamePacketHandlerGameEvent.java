/*
 * Decides what to do with each replayed game-event packet. planDispatch maps the event type to an
 * action. dispatch then drops the packet, writes weather changes straight into the handler's
 * server level, or forwards the packet through the handler. Weather events change level state
 * instead of being passed on, a fixed list of event types is discarded, and every other type is
 * forwarded.
 */
package com.mivefen.flashreplay.playback;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.server.level.ServerLevel;

final class ReplayGamePacketHandlerGameEvent {
    private ReplayGamePacketHandlerGameEvent() {
    }

    /**
     * The action is planned before the level is read, so dropped packets return without touching
     * the handler or its level.
     */
    static void dispatch(ReplayGamePacketHandler handler, ClientboundGameEventPacket packet) {
        GameEventAction action = planDispatch(packet.getEvent());
        if (action == GameEventAction.DROP) {
            return;
        }

        ServerLevel level = handler.level();
        float param = packet.getParam();
        switch (action) {
            // Start and stop set opposite rain strengths, 0 and 1, along with the raining flag.
            // Later level-change events then set the values in between.
            case MUTATE_RAIN_START:
                level.getLevelData().setRaining(true);
                level.setRainLevel(0f);
                break;
            case MUTATE_RAIN_STOP:
                level.getLevelData().setRaining(false);
                level.setRainLevel(1f);
                break;
            // The packet's float param is used as-is for rain and thunder strength. The other
            // actions ignore it.
            case MUTATE_RAIN_LEVEL:
                level.setRainLevel(param);
                break;
            case MUTATE_THUNDER_LEVEL:
                level.setThunderLevel(param);
                break;
            case FORWARD:
                handler.forward((Packet) packet);
                break;
            // Only DROP reaches this case, and it has already returned above.
            default:
                break;
        }
    }

    enum GameEventAction {
        DROP,
        MUTATE_RAIN_START,
        MUTATE_RAIN_STOP,
        MUTATE_RAIN_LEVEL,
        MUTATE_THUNDER_LEVEL,
        FORWARD
    }

    /**
     * Types are compared by identity against the packet's constants, and the first match wins. A
     * null or unlisted type matches nothing and falls through to FORWARD.
     */
    static GameEventAction planDispatch(ClientboundGameEventPacket.Type eventType) {
        if (eventType == ClientboundGameEventPacket.START_RAINING) {
            return GameEventAction.MUTATE_RAIN_START;
        }
        if (eventType == ClientboundGameEventPacket.STOP_RAINING) {
            return GameEventAction.MUTATE_RAIN_STOP;
        }
        if (eventType == ClientboundGameEventPacket.RAIN_LEVEL_CHANGE) {
            return GameEventAction.MUTATE_RAIN_LEVEL;
        }
        if (eventType == ClientboundGameEventPacket.THUNDER_LEVEL_CHANGE) {
            return GameEventAction.MUTATE_THUNDER_LEVEL;
        }
        // These event types are discarded outright, neither applied to the level nor forwarded.
        if (eventType == ClientboundGameEventPacket.NO_RESPAWN_BLOCK_AVAILABLE
            || eventType == ClientboundGameEventPacket.CHANGE_GAME_MODE
            || eventType == ClientboundGameEventPacket.WIN_GAME
            || eventType == ClientboundGameEventPacket.DEMO_EVENT
            || eventType == arrowHitSoundEvent()
            || eventType == ClientboundGameEventPacket.PUFFER_FISH_STING
            || eventType == ClientboundGameEventPacket.GUARDIAN_ELDER_EFFECT
            || eventType == ClientboundGameEventPacket.IMMEDIATE_RESPAWN
            || eventType == ClientboundGameEventPacket.LIMITED_CRAFTING
            || eventType == ClientboundGameEventPacket.LEVEL_CHUNKS_LOAD_START) {
            return GameEventAction.DROP;
        }
        return GameEventAction.FORWARD;
    }

    private static ClientboundGameEventPacket.Type arrowHitSoundEvent() {
        return ClientboundGameEventPacket.PLAY_ARROW_HIT_SOUND;
    }
}
