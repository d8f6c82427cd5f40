/*
 * Drives the real replay selection screen over two recordings made with the mod's recorder in a
 * temporary game folder. openList points the FML paths at that folder, records "castle" and
 * "keep", opens the screen on game/replays and pumps the client until both entries appear. waitFor
 * is the shared pump: it runs queued client tasks and renders the list, which is when finished
 * background loads reach the entries. The tests rename a replay through its edit prompt and run
 * the screen's smoke assembly step.
 */
package com.mivefen.flashreplay.screen.select_replay;

import com.mivefen.flashreplay.capture.CaptureMode;
import com.mivefen.flashreplay.record.RecorderTest;
import com.mivefen.flashreplay.screen.ReplaySummary;

import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.render.state.GuiRenderState;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SelectReplayScreenTest {
    @TempDir
    Path game;

    private final Minecraft minecraft = Minecraft.getInstance();
    private SelectReplayScreen screen;

    /** The replay list on screen over two replays recorded by the mod, once listed. */
    @BeforeEach
    void openList() throws Exception {
        // Paths must point at the temp folder before recording, since the screen then reads the
        // replays subfolder of that same folder.
        FMLPaths.loadAbsolutePaths(game);
        for (String name : List.of("castle", "keep")) {
            RecorderTest.record(game, name, CaptureMode.NORMAL, 30).finish();
        }
        screen = new SelectReplayScreen(null, game.resolve("replays"));
        minecraft.setScreen(screen);
        // Loading happens off the client thread, so the list stays empty until waitFor has
        // rendered it after the loads finish.
        waitFor(() -> names().size() == 2);
    }

    /** Runs the client's queued tasks and draws the list (which takes finished loads) until done. */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        GuiGraphics graphics = new GuiGraphics(minecraft, new GuiRenderState(), 0, 0);
        // The loop runs at most 500 rounds of 10 ms, about five seconds. On timeout it returns
        // quietly and leaves the failure to the following assertion.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            minecraft.runAllTasks();
            screen.list.render(graphics, 0, 0, 0.0F);
        }
    }

    private List<String> names() {
        // Each entry's narration text is taken as the name shown for that row.
        return screen.list.children().stream().map(entry -> entry.getNarration().getString()).toList();
    }

    @Test
    void renamingAReplayShowsTheNewNameInTheList() throws Exception {
        ReplaySelectionEntry.ReplayListEntry castle = (ReplaySelectionEntry.ReplayListEntry) screen.list.children().stream()
                .filter(entry -> entry.getNarration().getString().equals("castle")).findFirst().orElseThrow();
        // The entry is selected before editReplay, after which minecraft.screen is the rename
        // prompt whose first child is the name box.
        screen.list.setSelected(castle);
        castle.editReplay();
        Screen rename = minecraft.screen;
        ((EditBox) rename.children().get(0)).setValue("Castle tour");
        // Done is the prompt's first button.
        ((Button) rename.children().get(1)).onPress();

        waitFor(() -> names().contains("Castle tour"));
        // Confirming the prompt must return to the same selection screen instance rather than a
        // new one.
        assertSame(screen, minecraft.screen);
        assertTrue(names().contains("Castle tour"), names().toString());
    }

    @Test
    void combiningTwoReplaysNamesTheResultAfterTheirFileNames() throws Exception {
        // The step is polled until it reports complete, then queried once more for the combined
        // file's path.
        waitFor(() -> screen.runRuntimeSmokeAssemblyStep().complete());

        Path output = screen.runRuntimeSmokeAssemblyStep().output();
        String name = ReplaySummary.load(output).getReplayName();
        // Either order of the two source names is accepted, because the order of the inputs is not
        // fixed.
        assertTrue(List.of("Assembly of castle, keep", "Assembly of keep, castle").contains(name), name);
        // The output file is named after the replay name with ".zip" appended.
        assertEquals(name + ".zip", output.getFileName().toString());
    }
}
