package com.mivefen.flashreplay.io;

import com.mivefen.flashreplay.io.assembly.ReplayAssemblySource;
import com.mivefen.flashreplay.io.assembly.ReplayChunkAssemblyPlanner;
import com.mivefen.flashreplay.screen.ReplaySummary;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;

/**
 * Assembles several replay archives (points of view of one event) into a single replay archive,
 * off the calling thread.
 */
public final class ReplayArchiveAssemblyJob {
    private ReplayArchiveAssemblyJob() {
    }

    public record Request(String replayName, List<ReplayAssemblySource> sources, Path output) {
        public Request {
            sources = List.copyOf(sources);
        }
    }

    public record Result(Path output, ReplayChunkAssemblyPlanner.Plan chunkPlan) {
    }

    /** For example "Assembly of alex, steve" for alex.zip and steve.zip. */
    public static String defaultReplayName(List<ReplayAssemblySource> sources) {
        return "Assembly of " + String.join(", ", sources.stream().map(source -> ReplaySummary.stripExtension(source.sourceId())).toList());
    }

    /**
     * "<name>.zip" in replaysDir, or "<name> (2).zip" and so on when taken. Characters that file
     * systems refuse become "_".
     */
    public static Path nextAvailableOutput(Path replaysDir, String name) {
        String base = name.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        if (base.isEmpty()) {
            base = "Replay";
        }
        Path output = replaysDir.resolve(base + ".zip");
        for (int i = 2; Files.exists(output); i++) {
            output = replaysDir.resolve(base + " (" + i + ").zip");
        }
        return output;
    }

    /** The future fails with the assembly's exception. */
    public static CompletableFuture<Result> start(Request request, Executor executor) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                ReplayArchiveAssemblyService.Result result = ReplayArchiveAssemblyService.assemble(
                        request.replayName(), request.sources(), request.output(), ReplayArchiveAssemblyJob::readChunkKey);
                return new Result(request.output(), result.chunkPlan());
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        }, executor);
    }

    /**
     * A cached level chunk packet starts with its VarInt packet id followed by the chunk's x and z
     * as ints, so the position is read without decoding the chunk data.
     */
    private static ReplayChunkAssemblyPlanner.ChunkKey readChunkKey(String dimension, byte[] body) throws IOException {
        ByteBuf buffer = Unpooled.wrappedBuffer(body);
        ReplayReader.readVarInt(buffer);
        if (buffer.readableBytes() < 2 * Integer.BYTES) {
            throw new IOException("Cached level chunk packet is too short");
        }
        return new ReplayChunkAssemblyPlanner.ChunkKey(dimension, buffer.readInt(), buffer.readInt());
    }
}
