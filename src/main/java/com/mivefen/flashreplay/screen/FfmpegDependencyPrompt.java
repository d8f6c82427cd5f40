package com.mivefen.flashreplay.screen;

import com.mivefen.flashreplay.configuration.FlashReplayConfigV1;
import com.mivefen.flashreplay.nativelib.FfmpegCliProvisioner;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

/**
 * One-time "MP4 needs FFmpeg" offer, shown over the title screen when the
 * FFmpeg provisioner has failed and the user has not answered it before.
 *
 * The decision is persisted and never re-asked. Accepting enables FFmpeg
 * downloads in the config and calls
 * {@link FfmpegCliProvisioner#requestDownload()}.
 */
public final class FfmpegDependencyPrompt {
    /** Per-session latch so the prompt is considered at most once per run. */
    private static volatile boolean consideredThisSession = false;

    private FfmpegDependencyPrompt() {}

    /** Test-only reset so the prompt can be exercised across multiple cases in a single JVM. */
    public static void resetForTesting() {
        consideredThisSession = false;
    }

    /**
     * Safe to call repeatedly. Returns without effect when:
     *   - a prompt was already considered this session, or the config is null,
     *   - the current screen is not the title screen,
     *   - the user has already answered this prompt in a previous session,
     *   - there is no provisioner, or it is neither {@code READY} nor {@code FAILED}.
     */
    public static void maybeShowFirstLaunch(FlashReplayConfigV1 config) {
        if (consideredThisSession || config == null) return;
        Minecraft mc = Minecraft.getInstance();
        // Not on the title screen leaves the latch unset, so a later call retries once the title
        // screen is showing.
        if (mc == null || !(mc.screen instanceof TitleScreen)) return;
        if (config.exporting.ffmpegDependencyPromptDone) {
            consideredThisSession = true;
            return;
        }
        FfmpegCliProvisioner provisioner = FfmpegCliProvisioner.get();
        if (provisioner == null) return;
        switch (provisioner.state()) {
            case READY -> consideredThisSession = true;   // nothing to configure; silently stop considering it
            case FAILED -> {
                // The latch is set before the dialog opens, so repeated calls cannot stack a
                // second prompt.
                consideredThisSession = true;
                open(mc, mc.screen, config, provisioner);
            }
            // Other states leave the latch unset, so later calls check again until the provisioner
            // settles on READY or FAILED.
            default -> {}
        }
    }

    private static void open(Minecraft mc, Screen parent, FlashReplayConfigV1 config, FfmpegCliProvisioner provisioner) {
        BooleanConsumer choice = downloadNow -> {
            // Declining also marks the prompt done, so either answer is final and never re-asked.
            config.exporting.ffmpegDependencyPromptDone = true;
            if (downloadNow) config.exporting.allowFfmpegDownload = true;
            // The answer is saved before the download is requested, so it stays persisted even if
            // the request throws.
            config.saveToDefaultFolder();
            if (downloadNow) {
                provisioner.requestDownload();
            }
            // Returns to the title screen captured when the prompt opened.
            mc.setScreen(parent);
        };
        mc.setScreen(new ConfirmScreen(
            choice,
            Component.translatable("flashreplay.ffmpeg_dependency.title"),
            Component.translatable("flashreplay.ffmpeg_dependency.message"),
            Component.translatable("flashreplay.ffmpeg_dependency.download"),
            Component.translatable("flashreplay.ffmpeg_dependency.later")
        ));
    }
}
