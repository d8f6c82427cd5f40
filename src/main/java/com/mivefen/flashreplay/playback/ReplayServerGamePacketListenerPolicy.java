/*
 * Holds a configuration switch for a game connection until the client acknowledges it, then builds
 * a configuration handler and starts it with the held packets and tasks. queueConfigurationSwitch
 * runs the switch action and returns the pending record, which the caller keeps.
 * clearPendingConfiguration supplies null as the cleared value. The generic
 * handleConfigurationAcknowledgement fixes the order of steps. The concrete overload plugs in
 * ServerConfigurationPacketListenerImpl, the ext start hook and the serverbound configuration
 * protocol. Disconnect logging is suppressed while FlashReplay reports a replay.
 */
package com.mivefen.flashreplay.playback;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.ext.ServerConfigurationPacketListenerImplExt;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.configuration.ClientConfigurationPacketListener;
import net.minecraft.network.protocol.configuration.ConfigurationProtocols;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ConfigurationTask;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

public final class ReplayServerGamePacketListenerPolicy {
    private ReplayServerGamePacketListenerPolicy() {
    }

    /**
     * The canonical constructor keeps both lists as given, so later changes to them by the caller
     * show through.
     */
    public record PendingConfiguration<P, T>(List<P> initialPackets, List<T> tasks) {
    }

    /**
     * The switch action runs before the record is built, and the record holds the same list
     * references that were passed in.
     */
    public static <P, T> PendingConfiguration<P, T> queueConfigurationSwitch(List<P> initialPackets, List<T> tasks, Runnable switchToConfig) {
        switchToConfig.run();
        return new PendingConfiguration<>(initialPackets, tasks);
    }

    /**
     * Storing this null marks that nothing is queued, and handleConfigurationAcknowledgement then
     * returns false.
     */
    public static <P, T> PendingConfiguration<P, T> clearPendingConfiguration() {
        return null;
    }

    /**
     * Starts the queued configuration phase once the client acknowledges the switch.
     * Returns false when nothing was queued, leaving the vanilla handling untouched.
     */
    public static <P, T, H> boolean handleConfigurationAcknowledgement(
            PendingConfiguration<P, T> pendingConfiguration,
            Supplier<H> configurationHandlerFactory,
            BiConsumer<H, PendingConfiguration<P, T>> configurationStarter,
            Consumer<H> inboundProtocolInstaller,
            Runnable clearPendingConfiguration,
            Runnable cancelVanillaAcknowledgement
    ) {
        if (pendingConfiguration == null) {
            return false;
        }

        // The factory is only called once something is pending, so a null pending record creates
        // no handler.
        var configurationHandler = configurationHandlerFactory.get();
        configurationStarter.accept(configurationHandler, pendingConfiguration);
        // Clearing comes after the start, which has already taken the packets and tasks. A
        // repeated acknowledgement then finds nothing queued.
        clearPendingConfiguration.run();
        // The handler is installed for inbound packets only after it has been started, and the
        // vanilla acknowledgement is cancelled last.
        inboundProtocolInstaller.accept(configurationHandler);
        cancelVanillaAcknowledgement.run();
        return true;
    }

    public static boolean handleConfigurationAcknowledgement(
            PendingConfiguration<Packet<? super ClientConfigurationPacketListener>, ConfigurationTask> pendingConfiguration,
            MinecraftServer server,
            Connection connection,
            Supplier<CommonListenerCookie> cookieFactory,
            Runnable clearPendingConfiguration,
            Runnable cancelVanillaAcknowledgement
    ) {
        // The cast fixes H as ServerConfigurationPacketListenerImpl so the other lambdas can use
        // it. cookieFactory is only called inside the supplier, so with nothing pending no cookie
        // is built.
        return handleConfigurationAcknowledgement(
                pendingConfiguration,
                (Supplier<ServerConfigurationPacketListenerImpl>) () -> new ServerConfigurationPacketListenerImpl(
                        server,
                        connection,
                        cookieFactory.get()
                ),
                (configurationHandler, pending) -> ((ServerConfigurationPacketListenerImplExt) configurationHandler).flashReplay$startConfiguration(
                        pending.initialPackets(),
                        pending.tasks()
                ),
                configurationHandler -> connection.setupInboundProtocol(ConfigurationProtocols.SERVERBOUND, configurationHandler),
                clearPendingConfiguration,
                cancelVanillaAcknowledgement
        );
    }

    public static boolean shouldLogDisconnect(boolean inReplay) {
        return !inReplay;
    }

    /**
     * Reads the replay flag again on every call, so the answer follows the current FlashReplay
     * state.
     */
    public static boolean shouldLogDisconnect() {
        return shouldLogDisconnect(FlashReplay.isInReplay());
    }
}
