/*
 * Draws an actor's armor, hotbar, main inventory and named curio arrays as ImGui tables of slot
 * buttons, and applies every edit through ActorCommandHistory.editActor. Reads go through
 * identityForRead, which never changes the actor; writes run inside editActor lambdas that use
 * identityForWrite and the writeLive/readLive helpers. A slot click stores its address in
 * ActorPanelState and raises a flag that renderItemPickerPopup consumes later to open the picker.
 * Drags keep their source in static fields: a drop on a slot swaps the two entries, and
 * resolveDanglingSlotDrag, run after all slots are drawn, clears the source when the drop lands
 * elsewhere.
 */
package com.mivefen.flashreplay.editor.ui.actor;

import com.mivefen.flashreplay.actor.Actor;
import com.mivefen.flashreplay.actor.ActorIdentity;
import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.ReplayUIButtons;
import com.mivefen.flashreplay.editor.ui.ReplayUIInput;
import com.mivefen.flashreplay.state.EditorState;

import imgui.lordbanana.ImGui;
import imgui.lordbanana.flag.ImGuiMouseButton;
import imgui.lordbanana.flag.ImGuiTableColumnFlags;
import imgui.lordbanana.type.ImString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.item.ItemStack;

/**
 * Inventory grid editor for an actor's armor, hotbar, main inventory and curios.
 * Slot buttons can be dragged between inventory, armor, and curios storage;
 * empty/short inventory slots stay empty rather than being created implicitly.
 */
public final class ActorInventoryGrid {

    /**
     * Inventory index bounds, exclusive: 0..8 is the hotbar and 9..35 the main grid.
     */
    private static final int HOTBAR_END = 9;
    private static final int MAIN_END = 36;
    /**
     * Fixed inventory indices past the main grid, 36 to 40, used for the armor and offhand slots.
     */
    private static final int ARMOR_FEET = 36, ARMOR_LEGS = 37,
                             ARMOR_CHEST = 38, ARMOR_HEAD = 39,
                             OFFHAND = 40;
    /**
     * Horizontal spacing assumed between table cells when columnsFor works out how many slots fit
     * on one row.
     */
    private static final float SLOT_GAP = 3.0F;

    /**
     * Text buffer for the "new curio key" field. Being static, its contents persist across frames
     * and are shared by every actor shown.
     */
    private static final ImString newCurioKeyBuf =
            ImGuiHelper.createResizableImString("curios:back");
    /**
     * Set true at the end of each render call and only reset through
     * resetRuntimeSmokeRenderedEquipmentControls.
     */
    private static boolean runtimeSmokeRenderedEquipmentControls;
    private static final String ICON_CURIO = "\ue53b";
    private static final String ICON_DELETE = "\ue872";
    private static final String SLOT_DND_TYPE = "flashreplay/actor-slot";

    /**
     * Source of the drag in progress. An index of -1 means no drag, and a null curio key means the
     * index is an inventory index.
     */
    private static String dragSourceCurioKey = null;
    private static int dragSourceIndex = -1;
    private static UUID dragSourceActorId = null;

    /**
     * Drag payload. A null curioKey addresses the inventory array; otherwise index is the position
     * inside that curio array.
     */
    record SlotRef(String curioKey, int index) {}

    private ActorInventoryGrid() {}

    public static void render(EditorState editorState, Actor actor) {
        // When the actor has no identity, a detached empty one is drawn, so simply viewing an
        // actor never attaches an identity.
        ActorIdentity identity = identityForRead(actor);

        groupLabel(I18n.get("flashreplay.actor.inventory.armor"));
        renderArmorTable(editorState, actor.actorId, identity);

        groupLabel(I18n.get("flashreplay.actor.inventory.hotbar"));
        // The hotbar covers indices [0, 9) and the main grid [9, 36), each drawn with at most 9
        // columns.
        renderSlotTable("##ActorInventoryGridHotbar", editorState, actor.actorId, identity,
                0, HOTBAR_END, null, 9);

        groupLabel(I18n.get("flashreplay.actor.inventory.main"));
        renderSlotTable("##ActorInventoryGrid", editorState, actor.actorId, identity,
                HOTBAR_END, MAIN_END, null, 9);

        renderCurios(editorState, actor.actorId, identity);
        // Must come after every slot table: a slot that accepted the drop this frame has already
        // called clearDragState, so only drops that no slot accepted reach the clearing write.
        resolveDanglingSlotDrag(editorState, actor.actorId);
        runtimeSmokeRenderedEquipmentControls = true;
    }

    private static void groupLabel(String text) {
        ImGui.textDisabled(text);
    }

    /**
     * Drop-outside resolution. {@link ImGui#beginDragDropSource()} records the
     * source slot when a drag starts on a filled slot, but the matching
     * {@code acceptDragDropPayload} only runs on a slot target. If the mouse is
     * released without any slot accepting the drop, the source slot is cleared.
     */
    private static void resolveDanglingSlotDrag(EditorState editorState, UUID actorId) {
        // No drag is recorded, so there is nothing to resolve.
        if (dragSourceIndex < 0) return;
        if (!Objects.equals(dragSourceActorId, actorId)) {
            // Actor changed underneath an active drag; safest to drop the drag state.
            clearDragState();
            return;
        }
        // While the button is held the drag is still in flight. A missing payload means ImGui
        // cancelled it, so only the local record is dropped.
        if (ImGui.isMouseDown(ImGuiMouseButton.Left)) {
            // Mouse still held: keep the drag unless ImGui no longer has a payload.
            if (ImGui.getDragDropPayload() == null) {
                clearDragState();
            }
            return;
        }
        // Mouse released and no slot consumed the drag: clear the source slot.
        writeStack(editorState, actorId, dragSourceCurioKey, dragSourceIndex, ItemStack.EMPTY);
        clearDragState();
    }

    private static void clearDragState() {
        dragSourceCurioKey = null;
        dragSourceIndex = -1;
        dragSourceActorId = null;
    }

    public static void resetRuntimeSmokeRenderedEquipmentControls() {
        runtimeSmokeRenderedEquipmentControls = false;
    }

    public static boolean hasRuntimeSmokeRenderedEquipmentControls() {
        return runtimeSmokeRenderedEquipmentControls;
    }

    private static void renderArmorTable(EditorState editorState, UUID actorId,
                                         ActorIdentity identity) {
        // Displayed top to bottom as head, chest, legs, feet and offhand, i.e. inventory indices
        // 39, 38, 37, 36 and 40. The labels array must stay parallel to this one.
        int[] slots = {
                ARMOR_HEAD, ARMOR_CHEST, ARMOR_LEGS, ARMOR_FEET, OFFHAND,
        };
        String[] labels = {
                I18n.get("flashreplay.actor.inventory.head"),
                I18n.get("flashreplay.actor.inventory.chest"),
                I18n.get("flashreplay.actor.inventory.legs"),
                I18n.get("flashreplay.actor.inventory.feet"),
                I18n.get("flashreplay.actor.inventory.offhand"),
        };
        float size = armorSlotSize();
        // Cells are at least 56 wide so the text label under each button fits. With a frame height
        // of 20, size is max(40, 36) = 40 and the cell is 56.
        float cellWidth = Math.max(size, 56.0F);
        int columns = columnsFor(cellWidth, slots.length);
        if (ImGui.beginTable("##ActorInventoryArmor", columns, inventoryTableFlags())) {
            setupSlotColumns(columns, cellWidth);
            for (int i = 0; i < slots.length; i++) {
                // Starts a new row every `columns` cells, so five slots in three columns take two
                // rows.
                if (i % columns == 0) ImGui.tableNextRow();
                ImGui.tableNextColumn();
                slotButton(editorState, actorId, identity, slots[i], null, -1, size, labels[i]);
                ImGui.textDisabled(labels[i]);
            }
            ImGui.endTable();
        }
    }

    /**
     * Renders a grid of slot buttons for entries {@code [from, to)}.
     * When {@code curioKey != null} the slots are read from that curio array and
     * are addressed by their index within it.
     */
    private static void renderSlotTable(String id, EditorState editorState, UUID actorId,
                                        ActorIdentity identity,
                                        int from, int to, String curioKey, int maxColumns) {
        // A reversed or empty range draws nothing, so beginTable is never called with zero
        // columns.
        int count = Math.max(0, to - from);
        if (count == 0) return;
        float size = inventorySlotSize();
        int columns = columnsFor(size, Math.min(maxColumns, count));
        if (ImGui.beginTable(id, columns, inventoryTableFlags())) {
            setupSlotColumns(columns, size);
            for (int i = from; i < to; i++) {
                // Row breaks are based on the position within the range, so ranges that don't
                // start at 0, such as the main grid at 9, still begin in the first column.
                int localIndex = i - from;
                if (localIndex % columns == 0) ImGui.tableNextRow();
                ImGui.tableNextColumn();
                slotButton(editorState, actorId, identity, i,
                        curioKey, curioKey == null ? -1 : localIndex,
                        size, null);
            }
            ImGui.endTable();
        }
    }

    /**
     * One slot button. Branches on {@code curioKey}: when non-null, reads from
     * the curio array; otherwise reads from the inventory. Clicking opens the
     * picker; an empty slot with {@code emptyTooltip != null} shows that tooltip.
     *
     * <p>Drag-drop payload is the source slot index + curio key. A successful drop
     * SWAPS the source and target slots; dropping outside clears the source slot
     * (see {@link #resolveDanglingSlotDrag}). Drop behavior never creates fake
     * inventory slots — only resolves to slots already present in the inventory.</p>
     */
    private static void slotButton(EditorState editorState, UUID actorId,
                                   ActorIdentity identity,
                                   int slotIndex, String curioKey, int curioIndex,
                                   float size, String emptyTooltip) {
        ItemStack stack = curioKey == null
                ? safeGet(identity.inventory, slotIndex)
                : safeGetCurio(identity, curioKey, curioIndex);
        boolean filled = stack != null && !stack.isEmpty();
        // Label used for both the drag preview and the tooltip, for example "3x Stone".
        String name = filled ? stack.getCount() + "x " + stack.getHoverName().getString() : null;
        // Curio slots are addressed by their index within the curio array,
        // inventory slots by their inventory index.
        int slotRefIndex = curioKey == null ? slotIndex : curioIndex;

        // Makes the "##slot" button ID unique per slot, for example "inv_36" or
        // "cur_curios:back_0". Without it, every button in the window would share one ID.
        ImGui.pushID((curioKey == null ? "inv" : "cur_" + curioKey) + "_" + slotIndex);
        boolean clicked = ReplayUIButtons.secondaryButton("##slot", size, size);

        if (filled) {
            int tex = ActorItemIcons.textureIdFor(stack);
            // A texture id of 0 or below is treated as no icon, leaving only the blank button.
            if (tex > 0) {
                ImGui.getWindowDrawList().addImage(
                        tex,
                        ImGui.getItemRectMinX(),
                        ImGui.getItemRectMinY(),
                        ImGui.getItemRectMaxX(),
                        ImGui.getItemRectMaxY(),
                        0.0F, 1.0F, 1.0F, 0.0F);
            }
        }

        if (clicked) {
            // For curio slots this stores the index inside the curio array, not the inventory
            // index, and the curio key tells the picker which one it is.
            ActorPanelState.itemPickerSlot = slotRefIndex;
            ActorPanelState.itemPickerCurioKey = curioKey;
            // Preselect the current stack size, or 1 for an empty slot.
            ActorPanelState.itemPickerCount = filled ? stack.getCount() : 1;
            // The popup is not opened here because this button sits under pushed IDs and table
            // scopes. renderItemPickerPopup opens it from the same ID stack that its beginPopup
            // uses.
            ActorPanelState.pendingOpenPicker = true;
        }

        // Only filled slots can start a drag. beginDragDropSource returns true on each frame of
        // the drag, so the source fields are refreshed every frame until it ends.
        if (filled && ImGui.beginDragDropSource()) {
            ImGui.setDragDropPayload(SLOT_DND_TYPE, new SlotRef(curioKey, slotRefIndex));
            dragSourceCurioKey = curioKey;
            dragSourceIndex = slotRefIndex;
            dragSourceActorId = actorId;
            ImGui.textUnformatted(name);
            ImGui.endDragDropSource();
        }
        if (ImGui.beginDragDropTarget()) {
            // A payload is returned only on the frame the mouse is released over this slot.
            SlotRef source = ImGui.acceptDragDropPayload(SLOT_DND_TYPE, SlotRef.class);
            if (source != null) {
                swapStacks(editorState, actorId,
                        source.curioKey(), source.index(),
                        curioKey, slotRefIndex);
                // Clearing here stops resolveDanglingSlotDrag, later in the same frame, from also
                // emptying the source.
                clearDragState();
            }
            ImGui.endDragDropTarget();
        }
        if (filled) {
            ImGuiHelper.tooltip(name);
        } else if (emptyTooltip != null) {
            ImGuiHelper.tooltip(emptyTooltip);
        }
        ImGui.popID();
    }

    private static float inventorySlotSize() {
        // Slots are at least 26 pixels square and grow with the frame height, e.g. 30 * 1.2 = 36.
        return Math.max(26.0F, ImGui.getFrameHeight() * 1.2F);
    }

    private static float armorSlotSize() {
        return Math.max(40.0F, ImGui.getFrameHeight() * 1.8F);
    }

    /**
     * The fit divides the row width plus one gap by the cell width plus one gap. With 300
     * available and cells of 26: (300 + 3) / (26 + 3) = 10.4, so 10 columns, which maxColumns 9
     * then caps at 9.
     */
    private static int columnsFor(float cellWidth, int maxColumns) {
        // Width is clamped to at least one cell, so a very narrow window still yields one column
        // rather than zero.
        float available = Math.max(cellWidth, ImGui.getContentRegionAvailX());
        int columns = (int) Math.floor((available + SLOT_GAP) / (cellWidth + SLOT_GAP));
        return Math.max(1, Math.min(maxColumns, columns));
    }

    private static int inventoryTableFlags() {
        // Raw ImGuiTableFlags bit mask.
        return 4202512;
    }

    private static void setupSlotColumns(int columns, float slotWidth) {
        for (int column = 0; column < columns; column++) {
            ImGui.tableSetupColumn("##Slot" + column, ImGuiTableColumnFlags.WidthFixed, slotWidth);
        }
    }

    // --------------------------------------------------------------- curios editor

    private static void renderCurios(EditorState editorState, UUID actorId,
                                     ActorIdentity identity) {
        groupLabel(I18n.get("flashreplay.actor.inventory.curios"));
        ImGuiHelper.helpMarker(I18n.get("flashreplay.actor.inventory.curios.help"));

        String removeKey = null;
        // Sort keys for stable rendering order across redraws.
        List<String> keys = new ArrayList<>(identity.curios.keySet());
        Collections.sort(keys);
        for (String key : keys) {
            // Each key gets its own ID scope, which is what keeps the shared "##ActorCurioSlots"
            // table ID and the button IDs distinct between keys.
            ImGui.pushID("curio_" + key);
            ItemStack[] arr = identity.curios.get(key);
            // Show header with key + number of slots. Leading curio icon
            // decorates the label when the icon glyph is available; otherwise the
            // plain "<key> (n)" form is shown unchanged.
            String extensionGlyph = ImGuiHelper.iconOrEmpty(ICON_CURIO);
            String head = extensionGlyph.isEmpty()
                    ? key + "  (" + (arr == null ? 0 : arr.length) + ")"
                    : extensionGlyph + " " + key + "  (" + (arr == null ? 0 : arr.length) + ")";
            ImGui.textUnformatted(head);
            // Trailing remove button with the same auto-sameLine convention.
            String removeGlyph = ImGuiHelper.iconOrEmpty(ICON_DELETE);
            String removeLabel = (removeGlyph.isEmpty() ? "" : removeGlyph + " ")
                    + I18n.get("flashreplay.actor.inventory.curios.remove");
            ReplayUIButtons.sameLineIfFits(removeLabel);
            if (ReplayUIButtons.dangerButton(removeLabel + "##removeCurio")) {
                // Only recorded here and applied after the loop, so the curio map is not changed
                // while its rows are still being drawn this frame.
                removeKey = key;
            }
            // Grid for this key.
            if (arr != null && arr.length > 0) {
                renderSlotTable("##ActorCurioSlots", editorState, actorId, identity,
                        0, arr.length, key, 6);
            }
            ReplayUIButtons.sameLineIfFits(I18n.get("flashreplay.actor.inventory.curios.add_slot"));
            if (ReplayUIButtons.secondarySmallButton(I18n.get("flashreplay.actor.inventory.curios.add_slot"))) {
                addCurioSlot(editorState, actorId, key);
            }
            ImGui.popID();
        }
        if (removeKey != null) removeCurio(editorState, actorId, removeKey);

        // Raw ImGuiTableFlags bit mask.
        if (ImGui.beginTable("##ActorCurioAddTable", 2, 4218896)) {
            ImGui.tableSetupColumn(I18n.get("flashreplay.actor.inventory.curios.new_key"), ImGuiTableColumnFlags.WidthStretch);
            ImGui.tableSetupColumn("##Add", ImGuiTableColumnFlags.WidthFixed, 120.0F);
            ImGui.tableNextRow();
            ImGui.tableNextColumn();
            ImGui.setNextItemWidth(ImGui.getContentRegionAvailX());
            ReplayUIInput.render("##ActorCurioNewKey", newCurioKeyBuf);
            ImGui.tableNextColumn();
            if (ReplayUIButtons.secondaryButton(I18n.get("flashreplay.actor.inventory.curios.add"),
                    ImGui.getContentRegionAvailX(), 0.0F)) {
                // The key is trimmed before use. An empty key does nothing, and a key already in
                // the map only shows an overlay message.
                String key = ImGuiHelper.getString(newCurioKeyBuf).trim();
                if (!key.isEmpty() && !identity.curios.containsKey(key)) {
                    addCurio(editorState, actorId, key);
                    // The field is cleared only after a successful add, so a rejected duplicate
                    // stays in the field for editing.
                    newCurioKeyBuf.set("");
                } else if (!key.isEmpty()) {
                    ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.actor.inventory.curios.duplicate", key));
                }
            }
            ImGui.endTable();
        }
    }

    // ----------------------------------------------------------------- item picker

    /**
     * Picker popup: opens when {@link ActorPanelState#pendingOpenPicker}
     * is flipped by a slot click. Renders the current
     * {@link ActorPanelState#itemPickerSlot} / {@link ActorPanelState#itemPickerCurioKey}
     * selection in the header, then delegates to the shared {@link ActorItemPicker}
     * for the actual item-search grid. A danger button clears the slot. Picking
     * an item applies it to the active slot / curio and closes the popup.
     */
    public static void renderItemPickerPopup(EditorState editorState, Actor actor) {
        // The one-shot flag set by a slot click is consumed here so openPopup runs exactly once
        // per click.
        if (ActorPanelState.pendingOpenPicker) {
            ActorPanelState.pendingOpenPicker = false;
            ImGui.openPopup("##actorItemPickerPopup");
        }
        if (!ImGui.beginPopup("##actorItemPickerPopup")) {
            // The popup is closed, for example by clicking outside it, so stale picker state is
            // cleared.
            if (ActorPanelState.itemPickerOpen()) ActorPanelState.closeItemPicker();
            return;
        }
        String headGlyph = ImGuiHelper.iconOrEmpty(ICON_CURIO);
        boolean isCurio = ActorPanelState.itemPickerCurioKey != null;
        String slotLabel = isCurio
                ? I18n.get("flashreplay.actor.inventory.picker.curio", ActorPanelState.itemPickerCurioKey)
                : I18n.get("flashreplay.actor.inventory.picker.slot", ActorPanelState.itemPickerSlot);
        ImGui.textUnformatted(headGlyph.isEmpty() ? slotLabel : headGlyph + " " + slotLabel);
        String clearGlyph = ImGuiHelper.iconOrEmpty(ICON_DELETE);
        String clearLabel = (clearGlyph.isEmpty() ? "" : clearGlyph + " ")
                + I18n.get("flashreplay.actor.inventory.picker.clear");
        if (ReplayUIButtons.dangerButton(clearLabel)) {
            // Writes EMPTY to the selected slot. endPopup has to be called before the early return
            // because beginPopup succeeded.
            applyStack(editorState, actor.actorId, ItemStack.EMPTY);
            ActorPanelState.closeItemPicker();
            ImGui.closeCurrentPopup();
            ImGui.endPopup();
            return;
        }
        ReplayUIButtons.sameLineIfFits(I18n.get("flashreplay.actor.inventory.picker.cancel"));
        if (ReplayUIButtons.secondaryButton(I18n.get("flashreplay.actor.inventory.picker.cancel"))) {
            ActorPanelState.closeItemPicker();
            ImGui.closeCurrentPopup();
            ImGui.endPopup();
            return;
        }
        ImGui.separator();
        // The callback reads the picker slot and key from ActorPanelState at the moment it runs,
        // so closeItemPicker must not run until render has returned.
        boolean picked = ActorItemPicker.render(stack -> applyStack(editorState, actor.actorId, stack));
        if (picked) {
            ActorPanelState.closeItemPicker();
            ImGui.closeCurrentPopup();
        }
        ImGui.endPopup();
    }

    // ----------------------------------------------------------------- edit helpers

    private static void addCurioSlot(EditorState editorState, UUID actorId, String key) {
        ActorCommandHistory.editActor(editorState, actorId, live -> {
            ActorIdentity liveIdentity = identityForWrite(live);
            ItemStack[] arr = liveIdentity.curios.get(key);
            // The array grows by one empty slot at the end, for example from length 2 to 3. A key
            // with no array gets a one-slot array.
            ItemStack[] grown = new ItemStack[(arr == null ? 0 : arr.length) + 1];
            if (arr != null) System.arraycopy(arr, 0, grown, 0, arr.length);
            grown[grown.length - 1] = ItemStack.EMPTY;
            liveIdentity.curios.put(key, grown);
        }, "Edit actor equipment");
    }

    private static void removeCurio(EditorState editorState, UUID actorId, String key) {
        ActorCommandHistory.editActor(editorState, actorId,
                live -> identityForWrite(live).curios.remove(key), "Edit actor equipment");
    }

    private static void addCurio(EditorState editorState, UUID actorId, String key) {
        ActorCommandHistory.editActor(editorState, actorId, live -> {
            ActorIdentity liveIdentity = identityForWrite(live);
            // putIfAbsent keeps an existing array if the key appeared since the duplicate check in
            // renderCurios.
            liveIdentity.curios.putIfAbsent(key, new ItemStack[] {ItemStack.EMPTY});
        }, "Edit actor equipment");
    }

    /** Applies the picked stack to whichever slot the active popup selected. */
    private static void applyStack(EditorState editorState, UUID actorId, ItemStack stack) {
        writeStack(editorState, actorId, ActorPanelState.itemPickerCurioKey,
                ActorPanelState.itemPickerSlot, stack);
    }

    /** Routes the single-stack write to either the inventory grid or a curio array. */
    private static void writeStack(EditorState editorState, UUID actorId,
                                   String curioKey, int idx, ItemStack stack) {
        ActorCommandHistory.editActor(editorState, actorId, live -> {
            ActorIdentity liveIdentity = identityForWrite(live);
            writeLive(liveIdentity, curioKey, idx, stack);
        }, "Edit actor equipment");
    }

    /** Swap two slot entries across whichever sources (inventory / curio array). */
    private static void swapStacks(EditorState editorState, UUID actorId,
                                   String srcKey, int srcIdx, String dstKey, int dstIdx) {
        // Dropping a slot onto itself is skipped before any edit is issued.
        if (Objects.equals(srcKey, dstKey) && srcIdx == dstIdx) return;
        ActorCommandHistory.editActor(editorState, actorId, live -> {
            ActorIdentity liveIdentity = identityForWrite(live);
            // Both slots are checked against the live identity, and if either index no longer
            // exists the lambda leaves everything untouched, so a drop never grows or creates an
            // array.
            if (!slotExists(liveIdentity, srcKey, srcIdx) || !slotExists(liveIdentity, dstKey, dstIdx)) return;
            ItemStack src = readLive(liveIdentity, srcKey, srcIdx);
            ItemStack dst = readLive(liveIdentity, dstKey, dstIdx);
            writeLive(liveIdentity, srcKey, srcIdx, dst);
            writeLive(liveIdentity, dstKey, dstIdx, src);
        }, "Edit actor equipment");
    }

    private static boolean slotExists(ActorIdentity liveIdentity, String curioKey, int idx) {
        ItemStack[] arr = curioKey == null ? liveIdentity.inventory : liveIdentity.curios.get(curioKey);
        return arr != null && idx >= 0 && idx < arr.length;
    }

    private static ItemStack readLive(ActorIdentity liveIdentity, String curioKey, int idx) {
        return curioKey == null ? safeGet(liveIdentity.inventory, idx) : safeGetCurio(liveIdentity, curioKey, idx);
    }

    private static void writeLive(ActorIdentity liveIdentity, String curioKey, int idx, ItemStack stack) {
        // A null stack is stored as EMPTY. An index outside the array, or a missing curio key, is
        // silently ignored.
        ItemStack value = stack == null ? ItemStack.EMPTY : stack;
        if (curioKey == null) {
            if (idx >= 0 && idx < liveIdentity.inventory.length) {
                liveIdentity.inventory[idx] = value;
            }
        } else {
            ItemStack[] arr = liveIdentity.curios.get(curioKey);
            if (arr != null && idx >= 0 && idx < arr.length) {
                arr[idx] = value;
            }
        }
    }

    private static ActorIdentity identityForWrite(Actor actor) {
        // Attaches a new identity on the first write, unlike identityForRead.
        if (actor.identity == null) actor.identity = new ActorIdentity();
        return actor.identity;
    }

    private static ActorIdentity identityForRead(Actor actor) {
        return actor.identity == null ? new ActorIdentity() : actor.identity;
    }

    private static ItemStack safeGet(ItemStack[] inv, int i) {
        // Null arrays, out-of-range indices and null entries all read as EMPTY, so callers can
        // call isEmpty without null checks.
        if (inv == null || i < 0 || i >= inv.length || inv[i] == null) return ItemStack.EMPTY;
        return inv[i];
    }

    private static ItemStack safeGetCurio(ActorIdentity identity, String key, int i) {
        ItemStack[] arr = identity.curios.get(key);
        if (arr == null || i < 0 || i >= arr.length || arr[i] == null) return ItemStack.EMPTY;
        return arr[i];
    }
}
