/*
 * Draws the replay editor's in-world overlays: an optional camera path, wireframe placement
 * ghosts, and camera-facing marker discs with text labels. Each frame, renderHook captures a
 * ReplayWorldRenderContext and stops unless a replay server exists, no export is running and the
 * replay UI is open. Ghost lines and marker quads are built into Tesselator buffers, then drawn
 * once per frame. Line drawing swaps in a cached fog uniform with fog disabled and restores the
 * previous one afterwards. That buffer lives in an OwnedResourceCache tied to the current
 * GameRenderer.
 */
package com.mivefen.flashreplay.visuals;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.actor.placement.PlacementGhostPublisher;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.ReplayUIPalette;
import com.mivefen.flashreplay.playback.ReplayServer;
import com.mivefen.flashreplay.record.ReplayMarker;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.fog.FogRenderer;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.system.MemoryStack;

public final class WorldRenderHook {

	/**
	 * Half the side of the marker quad in camera-facing space, so each disc is 0.4 blocks across.
	 */
	private static final float MARKER_HALF_EXTENT = 0.2f;
	/**
	 * Font units to world units: a label 40 font units wide spans 1 block.
	 */
	private static final float LABEL_SCALE = 0.025f;
	/**
	 * After the label matrix flips Y, -20 font units lands 0.5 blocks above the marker centre,
	 * which is 0.3 above the quad's top edge.
	 */
	private static final float LABEL_BASELINE_Y = -20f;
	private static final float LABEL_YAW_RADIANS = Mth.PI;
	/**
	 * ORed into each marker colour so the alpha byte is always 0xFF, whatever alpha the marker
	 * stored.
	 */
	private static final int MARKER_ALPHA_MASK = 0xFF000000;
	private static final int LABEL_COLOUR = 0xFFFFFFFF;
	/**
	 * Labels ignore world lighting.
	 */
	private static final int LABEL_LIGHT = LightTexture.FULL_BRIGHT;
	private static final String MARKER_TEXTURE = "world_marker_circle.png";
	/**
	 * Ghost boxes are 0.6 blocks wide and deep and 1.8 blocks tall, with a 0.8-block facing line
	 * at height 0.9.
	 */
	private static final float GHOST_HALF_WIDTH = 0.3f;
	private static final float GHOST_HEIGHT = 1.8f;
	private static final float GHOST_FACING_LENGTH = 0.8f;
	private static final float GHOST_FACING_HEIGHT = 0.9f;
	private static final float GHOST_ALPHA = 0.85f;
	private static final float GHOST_LINE_WIDTH = 2f;
	/**
	 * Reuses the END_SKY pipeline setup but turns depth writes on, so drawn discs write depth.
	 */
	private static final RenderPipeline MARKER_PIPELINE = RenderPipelines.END_SKY.toBuilder()
		.withLocation("flashreplay:pipeline/world_marker")
		.withDepthWrite(true)
		.build();
	/**
	 * Binds the marker circle texture to Sampler0 for the POSITION_TEX_COLOR quads built in
	 * renderMarkerBillboards.
	 */
	private static final RenderType MARKER_RENDER_TYPE = RenderType.create(
		"flashreplay_world_marker",
		RenderSetup.builder(MARKER_PIPELINE)
			.withTexture("Sampler0", FlashReplay.createPublicResourceLocation(MARKER_TEXTURE))
			.createRenderSetup());
	// Fog uniform buffer with fog disabled, recreated whenever the game renderer changes.
	private static final OwnedResourceCache<GameRenderer, GpuBuffer> NO_FOG_BUFFER =
		new OwnedResourceCache<>(GpuBuffer::isClosed, GpuBuffer::close);

	private WorldRenderHook() {}

	public static void renderHook(
		PoseStack matrixStack,
		float deltaTick,
		boolean renderBlockOutline,
		Camera camera,
		GameRenderer gameRenderer,
		LightTexture lightTexture,
		Matrix4f projectionMatrix) {
		var context = ReplayWorldRenderContext.capture();
		if (!context.shouldRenderReplayOverlays()) {
			return;
		}
		// Binding happens before any draw, so a new GameRenderer closes the old renderer's fog
		// buffer before it could be used.
		NO_FOG_BUFFER.bindOwner(gameRenderer);
		// Order of drawing: camera path, then ghosts, then markers with labels.
		renderCameraPathIfRequested(matrixStack, camera, context);
		renderPlacementGhosts(matrixStack, camera);
		renderMarkerBillboards(matrixStack, camera, context);
	}

	private static void renderPlacementGhosts(PoseStack matrices, Camera camera) {
		// Each ghost adds 13 lines (26 vertices) to one shared buffer, drawn in a single call.
		var ghosts = PlacementGhostPublisher.consume(System.nanoTime());
		if (ghosts.isEmpty()) {
			return;
		}
		var buffer = beginLineVertices();
		for (var ghost : ghosts) {
			appendGhostLines(buffer, matrices.last(), ghost, camera.position());
		}
		drawGhostLines(buffer.build());
	}

	/**
	 * Vertex format includes normals and line width, which appendGhostLine fills for every vertex.
	 */
	private static com.mojang.blaze3d.vertex.BufferBuilder beginLineVertices() {
		return Tesselator.getInstance().begin(
			VertexFormat.Mode.LINES,
			DefaultVertexFormat.POSITION_COLOR_NORMAL_LINE_WIDTH);
	}

	private static void appendGhostLines(
		com.mojang.blaze3d.vertex.BufferBuilder buffer,
		PoseStack.Pose pose,
		PlacementGhostPublisher.Ghost ghost,
		Vec3 camera) {
		int colour = ghost.blocked()
			? ReplayUIPalette.STATUS_ERROR
			: ReplayUIPalette.STATUS_READY;
		float r = (colour & 0xFF) / 255f;
		float g = ((colour >> 8) & 0xFF) / 255f;
		float b = ((colour >> 16) & 0xFF) / 255f;
		// Coordinates are made relative to the camera. Example: ghost x 10.5, camera x 10 gives
		// min 0.2 and max 0.8.
		float min = (float) (ghost.position().x - GHOST_HALF_WIDTH - camera.x);
		float y0 = (float) (ghost.position().y - camera.y);
		float minZ = (float) (ghost.position().z - GHOST_HALF_WIDTH - camera.z);
		float max = min + 2f * GHOST_HALF_WIDTH;
		float y1 = y0 + GHOST_HEIGHT;
		float maxZ = minZ + 2f * GHOST_HALF_WIDTH;
		// Four edges at the bottom (y0) and four at the top (y1) form two squares; the four
		// verticals below join their corners.
		for (float y : new float[] { y0, y1 }) {
			appendGhostLine(buffer, pose, r, g, b, min, y, minZ, max, y, minZ);
			appendGhostLine(buffer, pose, r, g, b, max, y, minZ, max, y, maxZ);
			appendGhostLine(buffer, pose, r, g, b, max, y, maxZ, min, y, maxZ);
			appendGhostLine(buffer, pose, r, g, b, min, y, maxZ, min, y, minZ);
		}
		appendGhostLine(buffer, pose, r, g, b, min, y0, minZ, min, y1, minZ);
		appendGhostLine(buffer, pose, r, g, b, max, y0, minZ, max, y1, minZ);
		appendGhostLine(buffer, pose, r, g, b, max, y0, maxZ, max, y1, maxZ);
		appendGhostLine(buffer, pose, r, g, b, min, y0, maxZ, min, y1, maxZ);
		float centreX = (min + max) / 2f;
		float centreZ = (minZ + maxZ) / 2f;
		// Facing line starts at the box centre. Yaw 0 points it toward +Z (facingZ = centreZ +
		// 0.8); yaw 90 points it toward -X (facingX = centreX - 0.8).
		double yaw = Math.toRadians(ghost.yaw());
		float facingX = centreX - (float) Math.sin(yaw) * GHOST_FACING_LENGTH;
		float facingZ = centreZ + (float) Math.cos(yaw) * GHOST_FACING_LENGTH;
		float facingY = y0 + GHOST_FACING_HEIGHT;
		appendGhostLine(buffer, pose, r, g, b,
			centreX, facingY, centreZ, facingX, facingY, facingZ);
	}

	private static void appendGhostLine(
		com.mojang.blaze3d.vertex.BufferBuilder buffer,
		PoseStack.Pose pose,
		float r,
		float g,
		float b,
		float x0,
		float y0,
		float z0,
		float x1,
		float y1,
		float z1) {
		// Both endpoints share one normal computed from the segment, so the line is treated as a
		// single direction.
		var normal = ShapeLineGeometry.normal(x0, y0, z0, x1, y1, z1);
		buffer.addVertex(pose.pose(), x0, y0, z0)
			.setColor(r, g, b, GHOST_ALPHA)
			.setNormal(pose, normal.x(), normal.y(), normal.z())
			.setLineWidth(GHOST_LINE_WIDTH);
		buffer.addVertex(pose.pose(), x1, y1, z1)
			.setColor(r, g, b, GHOST_ALPHA)
			.setNormal(pose, normal.x(), normal.y(), normal.z())
			.setLineWidth(GHOST_LINE_WIDTH);
	}

	private static void drawGhostLines(com.mojang.blaze3d.vertex.MeshData mesh) {
		// build returns null when no vertex was added, in which case nothing is drawn.
		if (mesh == null) {
			return;
		}
		drawReplayLines(mesh, new Matrix4f(RenderSystem.getModelViewMatrix()));
	}

	/**
	 * Pushes the model-view stack and sets it to the given view for this draw only. The finally
	 * block pops it even if drawing throws, so later rendering keeps its matrix.
	 */
	static void drawReplayLines(com.mojang.blaze3d.vertex.MeshData mesh, Matrix4f view) {
		var modelView = RenderSystem.getModelViewStack();
		modelView.pushMatrix();
		try {
			modelView.set(view);
			withReplayOverlayFogDisabled(() -> RenderTypes.lines().draw(mesh));
		} finally {
			modelView.popMatrix();
		}
	}

	/**
	 * Requires an existing fog uniform so it can be restored. The finally block reinstates it even
	 * if draw throws, so later world rendering keeps its normal fog.
	 */
	static void withReplayOverlayFogDisabled(Runnable draw) {
		var previous = Objects.requireNonNull(
			RenderSystem.getShaderFog(),
			"Fog uniform is not initialized");
		RenderSystem.setShaderFog(noFogBufferSlice());
		try {
			draw.run();
		} finally {
			RenderSystem.setShaderFog(previous);
		}
	}

	/**
	 * Slices exactly FOG_UBO_SIZE bytes from the cached buffer. Creation happens on first use or
	 * after the buffer was closed; acquire throws if no owner is bound.
	 */
	private static GpuBufferSlice noFogBufferSlice() {
		return NO_FOG_BUFFER
			.acquire(WorldRenderHook::createNoFogBuffer)
			.slice(0, FogRenderer.FOG_UBO_SIZE);
	}

	/**
	 * Closes the cached fog buffer and unbinds its owner. The next renderHook call binds the
	 * renderer again, and the buffer is recreated on demand.
	 */
	public static void releaseRendererResources() {
		NO_FOG_BUFFER.close();
	}

	private static GpuBuffer createNoFogBuffer() {
		// The stack-allocated bytes are only valid inside this try block, so the GPU buffer must
		// be created before the stack is popped.
		try (var stack = MemoryStack.stackPush()) {
			// Transparent fog colour with every fog distance pushed to the maximum float.
			java.nio.ByteBuffer bytes = Std140Builder.onStack(stack, FogRenderer.FOG_UBO_SIZE)
				.putVec4(0f, 0f, 0f, 0f)
				.putFloat(Float.MAX_VALUE)
				.putFloat(Float.MAX_VALUE)
				.putFloat(Float.MAX_VALUE)
				.putFloat(Float.MAX_VALUE)
				.putFloat(Float.MAX_VALUE)
				.putFloat(Float.MAX_VALUE)
				.get();
			return RenderSystem.getDevice().createBuffer(
				() -> "Flash Replay no-fog uniform",
				GpuBuffer.USAGE_UNIFORM,
				bytes);
		}
	}

	/**
	 * Holds one resource tied to one owner. Changing the owner closes the resource, and a closed
	 * resource is replaced on the next acquire. Owners are compared by reference, not equals.
	 */
	static final class OwnedResourceCache<O, R> {
		private final Predicate<? super R> isClosed;
		private final Consumer<? super R> closer;
		private O owner;
		private R resource;

		OwnedResourceCache(Predicate<? super R> isClosed, Consumer<? super R> closer) {
			this.isClosed = Objects.requireNonNull(isClosed, "isClosed");
			this.closer = Objects.requireNonNull(closer, "closer");
		}

		void bindOwner(O newOwner) {
			Objects.requireNonNull(newOwner, "owner");
			// Binding the same owner again is a no-op and keeps the resource.
			if (owner != newOwner) {
				close();
				owner = newOwner;
			}
		}

		R acquire(Supplier<? extends R> factory) {
			if (owner == null) {
				throw new IllegalStateException("Cannot acquire a resource without a live owner");
			}
			// Factory runs only when nothing is cached or the cached resource reports closed. A
			// null result or an already-closed result throws, and the cache is left unchanged.
			if (resource == null || isClosed.test(resource)) {
				R replacement = Objects.requireNonNull(factory.get(), "resource factory result");
				if (isClosed.test(replacement)) {
					throw new IllegalStateException("Resource factory returned a closed resource");
				}
				replace(replacement);
			}
			return Objects.requireNonNull(resource, "owned resource");
		}

		/**
		 * Clears the owner as well as the resource, so acquire throws until bindOwner is called
		 * again. The isClosed check keeps an already-closed resource from being closed twice.
		 */
		void close() {
			owner = null;
			R previous = resource;
			resource = null;
			if (previous != null && !isClosed.test(previous)) {
				closer.accept(previous);
			}
		}

		/**
		 * Stores the new resource before closing the old one, so the field never holds a closed
		 * resource.
		 */
		private void replace(R replacement) {
			R previous = resource;
			resource = replacement;
			if (previous != null && !isClosed.test(previous)) {
				closer.accept(previous);
			}
		}
	}

	private static void renderCameraPathIfRequested(
		PoseStack matrixStack,
		Camera camera,
		ReplayWorldRenderContext context) {
		if (context.cameraPathVisible()) {
			CameraPath.renderCameraPath(matrixStack, camera, context.replayServer());
		}
	}

	private static void renderMarkerBillboards(
		PoseStack matrixStack,
		Camera camera,
		ReplayWorldRenderContext context) {
		var plan = WorldMarkerRenderPlan.forDimension(
			context.markers(),
			context.dimensionKey());
		if (plan.isEmpty()) {
			return;
		}
		var minecraft = Minecraft.getInstance();
		var source = minecraft.renderBuffers().bufferSource();
		// Flushes pending buffered geometry first, so the endBatch after the loop only draws the
		// labels queued here.
		source.endBatch();
		BufferBuilder billboardBuilder = beginMarkerVertices();
		for (var billboard : plan.billboards()) {
			matrixStack.pushPose();
			// Moves the pose to the marker's camera-relative position, then applies the camera
			// rotation so the quad and label face the viewer.
			matrixStack.translate(
				billboard.relativeX(camera.position().x),
				billboard.relativeY(camera.position().y),
				billboard.relativeZ(camera.position().z));
			matrixStack.mulPose(camera.rotation());
			appendMarkerQuad(
				billboardBuilder,
				matrixStack,
				billboard.opaqueColour());
			drawMarkerLabel(
				billboard,
				matrixStack,
				source,
				minecraft.font);
			// Popping also undoes the rotation and scale that drawMarkerLabel applied to this
			// pose.
			matrixStack.popPose();
		}
		uploadMarkers(billboardBuilder.build());
		source.endBatch();
	}

	private static BufferBuilder beginMarkerVertices() {
		return Tesselator.getInstance().begin(
			VertexFormat.Mode.QUADS,
			DefaultVertexFormat.POSITION_TEX_COLOR);
	}

	private static void appendMarkerQuad(
		BufferBuilder vertices,
		PoseStack matrixStack,
		int colour) {
		// Corners at ±0.2 in the rotated local plane, with UVs from (0,0) to (1,1), so the whole
		// texture covers the quad.
		vertices.addVertex(
				matrixStack.last(),
				-MARKER_HALF_EXTENT,
				-MARKER_HALF_EXTENT,
				0f)
			.setUv(0f, 0f)
			.setColor(colour);
		vertices.addVertex(
				matrixStack.last(),
				MARKER_HALF_EXTENT,
				-MARKER_HALF_EXTENT,
				0f)
			.setUv(1f, 0f)
			.setColor(colour);
		vertices.addVertex(
				matrixStack.last(),
				MARKER_HALF_EXTENT,
				MARKER_HALF_EXTENT,
				0f)
			.setUv(1f, 1f)
			.setColor(colour);
		vertices.addVertex(
				matrixStack.last(),
				-MARKER_HALF_EXTENT,
				MARKER_HALF_EXTENT,
				0f)
			.setUv(0f, 1f)
			.setColor(colour);
	}

	private static void drawMarkerLabel(
		WorldMarkerBillboard billboard,
		PoseStack matrixStack,
		MultiBufferSource.BufferSource source,
		Font font) {
		String description = billboard.label();
		// Markers without a description still get a disc, only the text is skipped.
		if (description == null) {
			return;
		}
		// Edits the pose matrix of the pushed entry in place. Scale, then rotation by π about Y,
		// maps a font point (x, y) to (0.025x, -0.025y), so text reads left to right with font Y
		// pointing up.
		Matrix4f labelMatrix = matrixStack.last().pose();
		labelMatrix.rotate(LABEL_YAW_RADIANS, 0f, 1f, 0f);
		labelMatrix.scale(-LABEL_SCALE, -LABEL_SCALE, -LABEL_SCALE);
		// Centres the text horizontally: a width of 40 gives labelX -20.
		float labelX = -font.width(description) / 2f;
		font.drawInBatch(
			description,
			labelX,
			LABEL_BASELINE_Y,
			LABEL_COLOUR,
			true,
			labelMatrix,
			source,
			Font.DisplayMode.NORMAL,
			0,
			LABEL_LIGHT);
	}

	private static void uploadMarkers(MeshData mesh) {
		if (mesh == null) {
			return;
		}
		MARKER_RENDER_TYPE.draw(mesh);
	}

	record ReplayWorldRenderContext(
		ReplayServer replayServer,
		EditorState editorState,
		String dimensionKey,
		Collection<ReplayMarker> markers,
		boolean exporting,
		boolean replayUiOpen) {

		/**
		 * No level gives an empty dimension, which forDimension treats as "draw no markers". No
		 * server gives an empty marker list.
		 */
		private static ReplayWorldRenderContext capture() {
			var server = FlashReplay.getReplayServer();
			EditorState state = EditorStateManager.getCurrent();
			var minecraft = Minecraft.getInstance();
			String dimension = minecraft.level == null
				? ""
				: minecraft.level.dimension().toString();
			var markers = server == null
				? java.util.List.<ReplayMarker>of()
				: server.getMetadata().replayMarkers.values();
			return new ReplayWorldRenderContext(
				server,
				state,
				dimension,
				markers,
				FlashReplay.isExporting(),
				ReplayUI.isActive());
		}

		boolean shouldRenderReplayOverlays() {
			return replayServer != null && !exporting && replayUiOpen;
		}

		boolean cameraPathVisible() {
			// Camera path is drawn only when an editor state exists and its replay visuals enable
			// it.
			return editorState != null && editorState.replayVisuals.cameraPath;
		}
	}

	record WorldMarkerRenderPlan(List<WorldMarkerBillboard> billboards) {

		WorldMarkerRenderPlan {
			// Copies the list so the plan cannot be changed through the caller's list.
			billboards = List.copyOf(billboards);
		}

		static WorldMarkerRenderPlan forDimension(
			Collection<ReplayMarker> markers,
			String dimensionKey) {
			// Returns an empty plan for null or empty markers or a blank dimension key. A blank
			// key is what capture produces when there is no level.
			if (markers == null || markers.isEmpty()
				|| dimensionKey == null || dimensionKey.isBlank()) {
				return new WorldMarkerRenderPlan(java.util.List.of());
			}
			List<WorldMarkerBillboard> visibleBillboards = new ArrayList<>();
			for (ReplayMarker marker : markers) {
				WorldMarkerBillboard.from(marker, dimensionKey)
					.ifPresent(visibleBillboards::add);
			}
			return new WorldMarkerRenderPlan(visibleBillboards);
		}

		boolean isEmpty() {
			return billboards.isEmpty();
		}
	}

	record WorldMarkerBillboard(
		ReplayMarker marker,
		Vector3f worldPosition,
		String dimension,
		String label,
		int opaqueColour) {

		WorldMarkerBillboard {
			marker = Objects.requireNonNull(marker, "marker");
			// Copies the position on construction, and the accessor below copies it again, so
			// callers cannot change the stored vector.
			worldPosition = new Vector3f(
				Objects.requireNonNull(worldPosition, "worldPosition"));
			dimension = Objects.requireNonNull(dimension, "dimension");
		}

		static java.util.Optional<WorldMarkerBillboard> from(
			ReplayMarker marker,
			String activeDimension) {
			if (marker == null || marker.position() == null) {
				return java.util.Optional.empty();
			}
			ReplayMarker.MarkerPosition position = marker.position();
			// Dimension strings must match exactly; markers in other dimensions are left out.
			if (!activeDimension.equals(position.dimension())) {
				return java.util.Optional.empty();
			}
			return java.util.Optional.of(new WorldMarkerBillboard(
				marker,
				position.position(),
				position.dimension(),
				marker.description(),
				marker.colour() | MARKER_ALPHA_MASK));
		}

		@Override
		public Vector3f worldPosition() {
			return new Vector3f(worldPosition);
		}

		Vector3f relativeTo(Vector3f cameraPosition) {
			return new Vector3f(worldPosition).sub(cameraPosition);
		}

		/**
		 * Example: world x 100.5 with camera x 98 gives 2.5, the translation used in
		 * renderMarkerBillboards.
		 */
		double relativeX(double cameraX) {
			return worldPosition.x - cameraX;
		}

		double relativeY(double cameraY) {
			return worldPosition.y - cameraY;
		}

		double relativeZ(double cameraZ) {
			return worldPosition.z - cameraZ;
		}
	}
}
