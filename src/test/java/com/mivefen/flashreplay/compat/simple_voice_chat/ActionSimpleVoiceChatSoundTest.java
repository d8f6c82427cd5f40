/*
 * Round-trips one voice chat sound through a recording. The voice action is registered and a
 * Recorder writes a replay archive. The test then reads the archive's metadata.json to list the
 * chunk entries and walks each chunk's frames with ReplayReader. Each frame carrying the voice
 * action is decoded with ReplayVoiceChatSound.STREAM_CODEC, and the decoded sound must match the
 * submitted one field by field.
 */
package com.mivefen.flashreplay.compat.simple_voice_chat;

import com.google.gson.JsonParser;
import com.mivefen.flashreplay.action.ActionRegistry;
import com.mivefen.flashreplay.capture.CaptureMode;
import com.mivefen.flashreplay.capture.CapturePolicy;
import com.mivefen.flashreplay.io.ReplayByteBufs;
import com.mivefen.flashreplay.io.ReplayReader;
import com.mivefen.flashreplay.packet.ReplayVoiceChatSound;
import com.mivefen.flashreplay.record.Recorder;
import com.mivefen.flashreplay.record.ReplayMetadata;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipFile;

import net.minecraft.core.RegistryAccess;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ActionSimpleVoiceChatSoundTest {
    @Test
    void recordedVoiceSoundReadsBackTheSame(@TempDir Path folder) throws IOException {
        // Registration comes before the recorder is built, so the voice action is already in
        // ActionRegistry when its frames are written and read back.
        ReplayVoiceChatPolicy.registerVoiceAction(ActionRegistry::register);
        ReplayMetadata metadata = new ReplayMetadata();
        metadata.name = "voice";
        Recorder recorder = new Recorder(folder.resolve("recording"), folder.resolve("replays"), metadata, RegistryAccess.EMPTY,
                null, null, new CapturePolicy(CaptureMode.NORMAL, 60, 0));
        recorder.tick();
        UUID speaker = UUID.randomUUID();
        ReplayVoiceChatSound.SoundEntity sound = new ReplayVoiceChatSound.SoundEntity(speaker, speaker,
                new short[] {0, 1200, -1200, 32767}, true, 24.0F);

        ReplayVoiceChatPolicy.submitRecordedVoice(recorder, true, sound, ActionSimpleVoiceChatSound.INSTANCE);
        // finish returns the path of the written archive; the next assertion requires it to be
        // non-null.
        Path archive = recorder.finish();

        assertNotNull(archive);
        List<ReplayVoiceChatSound> readBack = new ArrayList<>();
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            String metadataJson = new String(zip.getInputStream(zip.getEntry("metadata.json")).readAllBytes(), StandardCharsets.UTF_8);
            // Chunk entry names come from the keys of the chunks map in the parsed metadata, so
            // every chunk listed there is scanned.
            for (String chunkName : ReplayMetadata.fromJson(JsonParser.parseString(metadataJson).getAsJsonObject()).chunks.keySet()) {
                ReplayReader reader = new ReplayReader(zip.getInputStream(zip.getEntry(chunkName)).readAllBytes());
                ReplayReader.Frame frame;
                // nextFrame returns null once a chunk's data is used up, which ends the loop.
                while ((frame = reader.nextFrame()) != null) {
                    // Frames are matched by identity against the singleton action instance; frames
                    // of any other action are skipped.
                    if (frame.action() == ActionSimpleVoiceChatSound.INSTANCE) {
                        readBack.add(ReplayVoiceChatSound.STREAM_CODEC.decode(ReplayByteBufs.create(frame.body(), RegistryAccess.EMPTY)));
                    }
                }
            }
        }
        // Exactly one sound was submitted, so exactly one decoded frame is expected across all
        // chunks.
        assertEquals(1, readBack.size());
        // The decoded value is cast to SoundEntity, the variant that was submitted.
        ReplayVoiceChatSound.SoundEntity entity = (ReplayVoiceChatSound.SoundEntity) readBack.getFirst();
        assertEquals(speaker, entity.source());
        assertEquals(speaker, entity.entity());
        assertArrayEquals(sound.samples(), entity.samples());
        assertTrue(entity.whispering());
        assertEquals(24.0F, entity.distance());
    }
}
