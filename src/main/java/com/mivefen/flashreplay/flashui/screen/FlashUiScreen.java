/*
 * Shows a FlashUI settings model as a Minecraft screen and rebuilds every widget from a freshly
 * computed layout whenever the search text, active category, scroll or a keybind changes. Each
 * frame computes the layout again and draws in a fixed order: backdrop, renderer, search chrome,
 * non-content widgets, then content widgets clipped to the content rectangle, then the header.
 * Clicks, drags, releases and wheel events reach content widgets only when the pointer is inside
 * the content rectangle. Key presses go first to an active keybind capture, and otherwise to the
 * input router, whose action either changes focus or search or falls through to normal widget
 * dispatch. Closing shows `closeTo`, and the `onClosed` callback runs at most once, from
 * `removed()`.
 */
package com.mivefen.flashreplay.flashui.screen;

import com.mivefen.flashreplay.editor.ui.FlashReplayLogo;
import com.mivefen.flashreplay.flashui.edit.FlashUiControlEditor;
import com.mivefen.flashreplay.flashui.input.FlashUiInputAction;
import com.mivefen.flashreplay.flashui.input.FlashUiInputContext;
import com.mivefen.flashreplay.flashui.input.FlashUiInputRouter;
import com.mivefen.flashreplay.flashui.keybind.FlashUiInputType;
import com.mivefen.flashreplay.flashui.keybind.FlashUiKeyModifiers;
import com.mivefen.flashreplay.flashui.layout.FlashUiControlLayout;
import com.mivefen.flashreplay.flashui.layout.FlashUiLayoutEngine;
import com.mivefen.flashreplay.flashui.layout.FlashUiLayoutResult;
import com.mivefen.flashreplay.flashui.model.FlashUiCategory;
import com.mivefen.flashreplay.flashui.model.FlashUiControl;
import com.mivefen.flashreplay.flashui.model.FlashUiModel;
import com.mivefen.flashreplay.flashui.theme.FlashUiDensity;
import com.mivefen.flashreplay.flashui.theme.FlashUiTheme;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Minecraft-facing FlashUI settings screen. The model, layout math, and widget
 * mapping live outside this class; this host owns only Minecraft integration.
 */
public final class FlashUiScreen extends Screen {
    /**
     * Height of the top band. The content layout starts at this y, and the search chrome sits 26
     * px above it.
     */
    private static final int HEADER_HEIGHT = 48;
    private static final int FOOTER_HEIGHT = 36;
    /**
     * Used both as the vertical spacing between navigation buttons and as the pixel distance of
     * one wheel notch.
     */
    private static final int ROW_SCROLL_STEP = 24;
    /**
     * The search box is inset by these paddings, and its chrome is drawn outset by the same
     * values, so the two uses must stay equal.
     */
    private static final int SEARCH_BOX_PADDING_X = 8;
    private static final int SEARCH_BOX_PADDING_Y = 6;
    /**
     * Works like the search paddings, but applies to EditBoxes created for content rows.
     */
    private static final int CONTENT_TEXT_FIELD_PADDING_X = 6;
    private static final int CONTENT_TEXT_FIELD_PADDING_Y = 6;
    /**
     * Used by the short constructor and whenever a null theme is passed.
     */
    private static final FlashUiTheme DEFAULT_THEME =
            FlashUiTheme.professionalDark(FlashUiDensity.COMPACT);

    private final FlashUiModel model;
    private final FlashUiScreenState state;
    private final FlashUiTheme theme;
    private final FlashUiRenderer renderer;
    /**
     * Applies keybind edits. The same instance is handed to the widget factory on every rebuild.
     */
    private final FlashUiControlEditor editor = new FlashUiControlEditor();
    private final FlashUiInputRouter inputRouter = new FlashUiInputRouter();
    private final @Nullable Runnable onClosed;
    /**
     * The screen shown by `onClose`; it may be null.
     */
    private final @Nullable Screen closeTo;

    /**
     * Maps category id to its navigation button in insertion order. It is refilled on each rebuild
     * so the selection highlight can be updated.
     */
    private final Map<String, FlashUiButton> categoryButtons = new LinkedHashMap<>();
    /**
     * Widgets created for visible layout rows. They are drawn separately under a scissor and have
     * their input gated by pointer position.
     */
    private final List<AbstractWidget> contentWidgets = new ArrayList<>();
    /**
     * Insertion order sets the Tab cycle: search box, navigation buttons, content widgets, then
     * Done.
     */
    private final List<AbstractWidget> focusableWidgets = new ArrayList<>();
    private EditBox searchBox;
    /**
     * A non-null value means capture mode: the next key or click becomes this control's binding.
     */
    private @Nullable FlashUiControl capturingKeybind;
    /**
     * Pixel offset into the content. `render` overwrites it with the layout's value, and wheel
     * scrolling clamps it.
     */
    private int scroll;
    /**
     * Set when a capture begins; the click and key handlers clear it after their dispatch returns.
     */
    private boolean suppressNextCaptureMouse;
    /**
     * Guards `runOnClosedOnce`.
     */
    private boolean onClosedRan;

    public FlashUiScreen(FlashUiModel model, @Nullable Runnable onClosed, @Nullable Screen closeTo) {
        this(model, DEFAULT_THEME, onClosed, closeTo);
    }

    /**
     * A null theme falls back to `DEFAULT_THEME`, and the renderer is built from the resolved
     * theme rather than the argument.
     */
    public FlashUiScreen(FlashUiModel model,
                         @Nullable FlashUiTheme theme,
                         @Nullable Runnable onClosed,
                         @Nullable Screen closeTo) {
        super(model.root().title());
        this.model = model;
        this.state = new FlashUiScreenState(model);
        this.theme = theme == null ? DEFAULT_THEME : theme;
        this.renderer = new FlashUiRenderer(this.theme);
        // The editor resolves conditions through the same object the screen state uses.
        this.editor.setConditionResolver(state.conditions());
        this.onClosed = onClosed;
        this.closeTo = closeTo;
    }

    public FlashUiTheme theme() {
        return theme;
    }

    @Override
    protected void init() {
        rebuildFlashUiWidgets();
    }

    /**
     * Discards all widgets and recreates them from the current layout. The search box responder,
     * category clicks, wheel scrolling, search clearing, the end of a capture and the widget
     * factory's callback all lead here.
     */
    private void rebuildFlashUiWidgets() {
        // Read before clearing, so the new search box starts with the same text and, if it had
        // focus, keeps it while the user types.
        String searchValue = state.searchQuery();
        boolean keepSearchFocused = searchBox != null && searchBox.isFocused();
        clearFlashUiFocus();
        clearWidgets();
        categoryButtons.clear();
        contentWidgets.clear();
        focusableWidgets.clear();
        FlashUiLayoutResult layout = currentLayout();
        int searchChromeX = layout.contentRect().x();
        // With a header of 48, the chrome starts at y 22. A content width of 300 gives a chrome
        // width of 220 and a box width of 204. The box height is max(10, 8) = 10.
        int searchChromeY = HEADER_HEIGHT - 26;
        int searchChromeWidth = Math.min(220, layout.contentRect().width());
        searchBox = new EditBox(font,
                searchChromeX + SEARCH_BOX_PADDING_X,
                searchChromeY + SEARCH_BOX_PADDING_Y,
                Math.max(20, searchChromeWidth - SEARCH_BOX_PADDING_X * 2),
                Math.max(10, 20 - SEARCH_BOX_PADDING_Y * 2),
                Component.literal("Search"));
        searchBox.setBordered(false);
        searchBox.setTextColor(theme.text());
        searchBox.setTextColorUneditable(theme.mutedText());
        searchBox.setHint(Component.literal("Search"));
        searchBox.setTextShadow(false);
        // The value is set before the responder is attached, so restoring the text does not fire
        // the responder and start another rebuild.
        searchBox.setValue(searchValue);
        // Every edit stores the query, jumps back to the top and rebuilds, because the set of
        // visible rows depends on the query.
        searchBox.setResponder(value -> {
            state.setSearchQuery(value);
            scroll = 0;
            rebuildFlashUiWidgets();
        });
        addRenderableWidget(searchBox);
        focusableWidgets.add(searchBox);
        if (keepSearchFocused) {
            searchBox.setFocused(true);
            setFocused(searchBox);
        }

        // Navigation buttons start 8 px below the top of the navigation rectangle, are inset 4 px
        // on each side, and are stacked every 24 px.
        int buttonY = layout.navigationRect().y() + 8;
        for (FlashUiCategory category : state.navigationCategories()) {
            FlashUiButton button = FlashUiButton.navigation(layout.navigationRect().x() + 4,
                    buttonY,
                    Math.max(20, layout.navigationRect().width() - 8),
                    20,
                    category.title(),
                    clicked -> {
                        state.setActiveCategory(category.id());
                        scroll = 0;
                        rebuildFlashUiWidgets();
                    },
                    theme);
            categoryButtons.put(category.id(), button);
            addRenderableWidget(button);
            focusableWidgets.add(button);
            buttonY += ROW_SCROLL_STEP;
        }

        // The factory receives callbacks into this screen for rebuilding, checking Shift, and
        // starting or querying a keybind capture.
        FlashUiControlWidgetFactory widgetFactory = new FlashUiControlWidgetFactory(font,
                editor,
                this::rebuildFlashUiWidgets,
                this::isShiftDown,
                theme,
                this::beginKeybindCapture,
                this::isCapturingKeybind);
        // Rows marked invisible get no widgets, so they cannot be drawn, focused or clicked.
        for (FlashUiControlLayout row : layout.rows()) {
            if (!row.visible()) {
                continue;
            }
            List<AbstractWidget> rowWidgets = widgetFactory.createWidgets(row);
            for (AbstractWidget widget : rowWidgets) {
                addRenderableWidget(widget);
                contentWidgets.add(widget);
                focusableWidgets.add(widget);
            }
        }

        // Centred: with a width of 400, the button spans x 100 to 300. It sits 10 px below the top
        // of the footer.
        FlashUiButton doneButton = FlashUiButton.primary(width / 2 - 100,
                height - FOOTER_HEIGHT + 10,
                200,
                20,
                CommonComponents.GUI_DONE,
                clicked -> onClose(),
                theme);
        addRenderableWidget(doneButton);
        focusableWidgets.add(doneButton);
        // Runs after the buttons exist, so the highlight matches the state just used for the
        // layout.
        updateCategoryButtonStates();
    }

    @Override
    public void render(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The layout's scroll replaces the field, so the next wheel step starts from the value the
        // layout actually used.
        FlashUiLayoutResult layout = currentLayout();
        scroll = layout.scroll();
        renderFlashUiBackdrop(graphics);
        renderer.render(graphics, font, layout, state, mouseX, mouseY);
        renderSearchChrome(graphics, mouseX, mouseY);
        renderFlashUiWidgets(graphics, layout, mouseX, mouseY, partialTick);
        // Drawn last so the header stays above anything that scrolled under it.
        renderBrandHeader(graphics);
    }

    /**
     * Picks the logo frame from the current time, so the logo animates across frames. The 24 px
     * logo is vertically centred (y 12 in a 48 px header). With a title width of 60, the title
     * starts at x 42 and the accent underline ends at x 112.
     */
    private void renderBrandHeader(GuiGraphics graphics) {
        int logoSize = 24;
        int logoX = 10;
        int logoY = (HEADER_HEIGHT - logoSize) / 2;
        int[] uv = FlashReplayLogo.framePixelOrigin(Util.getMillis());
        graphics.blit(
                RenderPipelines.GUI_TEXTURED,
                FlashReplayLogo.sheetTexture(),
                logoX,
                logoY,
                uv[0],
                uv[1],
                logoSize,
                logoSize,
                FlashReplayLogo.FRAME_PX,
                FlashReplayLogo.FRAME_PX,
                FlashReplayLogo.SHEET_W,
                FlashReplayLogo.SHEET_H);
        int titleX = logoX + logoSize + 8;
        int titleY = (HEADER_HEIGHT - font.lineHeight) / 2;
        graphics.drawString(font, title, titleX, titleY, theme.text(), false);
        int brandWidth = titleX + font.width(title) + 10;
        graphics.fill(0, HEADER_HEIGHT - 2, brandWidth, HEADER_HEIGHT, theme.accent());
    }

    /**
     * Reads the live state of both Shift keys from the window rather than from an event. The
     * widget factory calls it when handling its own input.
     */
    private boolean isShiftDown() {
        return InputConstants.isKeyDown(minecraft.getWindow(), InputConstants.KEY_LSHIFT)
                || InputConstants.isKeyDown(minecraft.getWindow(), InputConstants.KEY_RSHIFT);
    }

    /**
     * Fills the whole screen, paints the header and footer bands, then draws a 1 px border at the
     * inner edge of each band.
     */
    private void renderFlashUiBackdrop(GuiGraphics graphics) {
        graphics.fill(0, 0, width, height, theme.background());
        graphics.fill(0, 0, width, HEADER_HEIGHT, theme.panel());
        graphics.fill(0, height - FOOTER_HEIGHT, width, height, theme.panel());
        graphics.fill(0, HEADER_HEIGHT - 1, width, HEADER_HEIGHT, theme.border());
        graphics.fill(0, height - FOOTER_HEIGHT, width, height - FOOTER_HEIGHT + 1, theme.border());
    }

    /**
     * Draws the search field's frame as the box outset by its padding. Hover uses half-open
     * bounds. Focus switches the border to the accent colour and adds a second accent line just
     * above the bottom edge.
     */
    private void renderSearchChrome(GuiGraphics graphics, int mouseX, int mouseY) {
        if (searchBox == null) {
            return;
        }
        int x = searchBox.getX() - SEARCH_BOX_PADDING_X;
        int y = searchBox.getY() - SEARCH_BOX_PADDING_Y;
        int right = searchBox.getRight() + SEARCH_BOX_PADDING_X;
        int bottom = searchBox.getBottom() + SEARCH_BOX_PADDING_Y;
        boolean hovered = mouseX >= x && mouseX < right && mouseY >= y && mouseY < bottom;
        boolean focused = searchBox.isFocused();
        int background = focused || hovered ? theme.controlHover() : theme.control();
        int border = focused ? theme.accent() : theme.controlBorder();
        graphics.fill(x, y, right, bottom, background);
        graphics.fill(x, y, right, y + 1, border);
        graphics.fill(x, bottom - 1, right, bottom, border);
        graphics.fill(x, y, x + 1, bottom, border);
        graphics.fill(right - 1, y, right, bottom, border);
        if (focused) {
            graphics.fill(x + 1, bottom - 2, right - 1, bottom - 1, theme.accent());
        }
    }

    /**
     * Content widgets are skipped in the first pass so they are never drawn without the clip. The
     * `contains` check scans the list once for each renderable.
     */
    private void renderFlashUiWidgets(GuiGraphics graphics,
                                      FlashUiLayoutResult layout,
                                      int mouseX,
                                      int mouseY,
                                      float partialTick) {
        for (Renderable renderable : renderables) {
            if (contentWidgets.contains(renderable)) {
                continue;
            }
            renderable.render(graphics, mouseX, mouseY, partialTick);
        }
        renderContentWidgets(graphics, layout, mouseX, mouseY, partialTick);
    }

    private void renderContentWidgets(GuiGraphics graphics,
                                      FlashUiLayoutResult layout,
                                      int mouseX,
                                      int mouseY,
                                      float partialTick) {
        // Clips content widgets to the content rectangle. The `finally` block releases the scissor
        // even if a widget's render throws, so later drawing is not clipped.
        graphics.enableScissor(layout.contentRect().x(),
                layout.contentRect().y(),
                layout.contentRect().right(),
                layout.contentRect().bottom());
        try {
            for (AbstractWidget widget : contentWidgets) {
                renderContentWidgetChrome(graphics, widget, mouseX, mouseY);
                widget.render(graphics, mouseX, mouseY, partialTick);
            }
        } finally {
            graphics.disableScissor();
        }
    }

    private void renderContentWidgetChrome(GuiGraphics graphics,
                                           AbstractWidget widget,
                                           int mouseX,
                                           int mouseY) {
        // Only EditBoxes get chrome. An inactive box uses the disabled colour regardless of hover
        // or focus, and hover also requires the box to be visible.
        if (!(widget instanceof EditBox editBox)) {
            return;
        }
        int x = editBox.getX() - CONTENT_TEXT_FIELD_PADDING_X;
        int y = editBox.getY() - CONTENT_TEXT_FIELD_PADDING_Y;
        int right = editBox.getRight() + CONTENT_TEXT_FIELD_PADDING_X;
        int bottom = editBox.getBottom() + CONTENT_TEXT_FIELD_PADDING_Y;
        boolean hovered = editBox.active
                && editBox.visible
                && mouseX >= x
                && mouseX < right
                && mouseY >= y
                && mouseY < bottom;
        boolean focused = editBox.isFocused();
        int background = !editBox.active ? theme.controlDisabled()
                : focused || hovered ? theme.controlHover() : theme.control();
        int border = focused ? theme.accent() : theme.controlBorder();
        graphics.fill(x, y, right, bottom, background);
        graphics.fill(x, y, right, y + 1, border);
        graphics.fill(x, bottom - 1, right, bottom, border);
        graphics.fill(x, y, x + 1, bottom, border);
        graphics.fill(right - 1, y, right, bottom, border);
        if (focused) {
            graphics.fill(x + 1, bottom - 2, right - 1, bottom - 1, theme.accent());
        }
    }

    /**
     * Inside the content rectangle, one notch moves 24 px. For example, scroll 30 with scrollY 1
     * requests 6, and scrollY -1 requests 54, which is clamped to maxScroll (40 if that is the
     * maximum). The screen then rebuilds so widgets move. Outside the rectangle, the default
     * handling runs with content widgets disabled.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        FlashUiLayoutResult layout = currentLayout();
        if (contentInputAllowed(layout, mouseX, mouseY)) {
            int requested = scroll - (int) Math.round(scrollY * ROW_SCROLL_STEP);
            scroll = Math.max(0, Math.min(layout.maxScroll(), requested));
            rebuildFlashUiWidgets();
            return true;
        }
        return withContentWidgetsInputEnabled(false,
                () -> super.mouseScrolled(mouseX, mouseY, scrollX, scrollY));
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();
        int scanCode = event.scancode();
        int modifiers = event.modifiers();
        // In capture mode, Escape removes the binding and a known key is stored as a keysym with
        // its modifiers. Every branch ends the capture and consumes the event.
        if (capturingKeybind != null) {
            FlashUiControl control = capturingKeybind;
            if (keyCode == InputConstants.KEY_ESCAPE) {
                editor.unbindKeybind(control);
            } else if (keyCode != GLFW.GLFW_KEY_UNKNOWN) {
                editor.setKeybind(control,
                        FlashUiInputType.KEYSYM,
                        keyCode,
                        modifiersFromGlfw(modifiers));
            } else {
                // For GLFW's unknown key the physical scancode is stored instead.
                editor.setKeybind(control,
                        FlashUiInputType.SCANCODE,
                        scanCode,
                        modifiersFromGlfw(modifiers));
            }
            finishKeybindCapture();
            return true;
        }
        // The router chooses an action from the key, its modifiers and the current focus and
        // search state.
        FlashUiInputAction action = inputRouter.routeKey(keyCode, modifiers, inputContext());
        return switch (action) {
            case FOCUS_SEARCH -> {
                focusSearch();
                yield true;
            }
            case CLEAR_SEARCH -> {
                state.setSearchQuery("");
                scroll = 0;
                rebuildFlashUiWidgets();
                focusSearch();
                yield true;
            }
            case CLEAR_FOCUS -> {
                clearFlashUiFocus();
                yield true;
            }
            case FOCUS_NEXT -> {
                moveFlashUiFocus(1);
                yield true;
            }
            case FOCUS_PREVIOUS -> {
                moveFlashUiFocus(-1);
                yield true;
            }
            // Both NONE and any other action fall through to normal widget key handling.
            case NONE -> dispatchKeyToWidgets(event);
            default -> dispatchKeyToWidgets(event);
        };
    }

    private boolean dispatchKeyToWidgets(KeyEvent event) {
        boolean handled = super.keyPressed(event);
        // A capture begun from the keyboard has no click in progress to skip.
        suppressNextCaptureMouse = false;
        return handled;
    }

    /**
     * Typed characters are consumed while a capture is waiting, so they reach no widget.
     */
    @Override
    public boolean charTyped(CharacterEvent event) {
        if (capturingKeybind != null) {
            return true;
        }
        return super.charTyped(event);
    }

    /**
     * During capture, any mouse button that is not suppressed becomes a MOUSE binding with no
     * modifiers. Otherwise, normal dispatch runs with content widgets enabled only inside the
     * content rectangle.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isDoubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        if (capturingKeybind != null && !suppressNextCaptureMouse) {
            FlashUiControl control = capturingKeybind;
            editor.setKeybind(control,
                    FlashUiInputType.MOUSE,
                    button,
                    FlashUiKeyModifiers.NONE);
            finishKeybindCapture();
            return true;
        }
        FlashUiLayoutResult layout = currentLayout();
        boolean handled = withContentWidgetsInputEnabled(
                contentInputAllowed(layout, mouseX, mouseY),
                () -> super.mouseClicked(event, isDoubleClick));
        // A capture started by this very click is no longer suppressed afterwards, so the next
        // click is taken as its binding.
        if (suppressNextCaptureMouse) {
            suppressNextCaptureMouse = false;
        }
        return handled;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        double mouseX = event.x();
        double mouseY = event.y();
        FlashUiLayoutResult layout = currentLayout();
        return withContentWidgetsInputEnabled(contentInputAllowed(layout, mouseX, mouseY),
                () -> super.mouseReleased(event));
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        double mouseX = event.x();
        double mouseY = event.y();
        FlashUiLayoutResult layout = currentLayout();
        return withContentWidgetsInputEnabled(contentInputAllowed(layout, mouseX, mouseY),
                () -> super.mouseDragged(event, dragX, dragY));
    }

    /**
     * Hands the content widgets, the enable flag and the dispatch to FlashUiWidgetInputGate, and
     * returns the dispatch result.
     */
    private boolean withContentWidgetsInputEnabled(boolean enabled, BooleanSupplier action) {
        return FlashUiWidgetInputGate.run(contentWidgets, enabled, action);
    }

    /**
     * Uses half-open bounds, so a point on the right or bottom edge counts as outside.
     */
    private static boolean contentInputAllowed(FlashUiLayoutResult layout, double mouseX, double mouseY) {
        return mouseX >= layout.contentRect().x()
                && mouseX < layout.contentRect().right()
                && mouseY >= layout.contentRect().y()
                && mouseY < layout.contentRect().bottom();
    }

    /**
     * Only switches screens. The `onClosed` callback runs from `removed()`.
     */
    @Override
    public void onClose() {
        if (minecraft != null) {
            minecraft.setScreen(closeTo);
        }
    }

    @Override
    public void removed() {
        // Runs before the parent's cleanup, and at most once even if removal happens again.
        runOnClosedOnce();
        super.removed();
    }

    /**
     * The content area spans the full width between the header and the footer. For example, a
     * height of 240 gives 156 px starting at y 48, and the height is clamped to 0 in tiny windows.
     * The layout is computed fresh from the current scroll and visible controls on every call.
     */
    private FlashUiLayoutResult currentLayout() {
        int layoutHeight = Math.max(0, height - HEADER_HEIGHT - FOOTER_HEIGHT);
        return FlashUiLayoutEngine.layout(0,
                HEADER_HEIGHT,
                width,
                layoutHeight,
                scroll,
                state.visibleControls(),
                theme.layoutStyle());
    }

    private void updateCategoryButtonStates() {
        for (Map.Entry<String, FlashUiButton> entry : categoryButtons.entrySet()) {
            // While a search is active no category is shown as selected. Every button is kept
            // active.
            boolean selected = !state.isSearching()
                    && entry.getKey().equals(state.activeCategory().id());
            entry.getValue().active = true;
            entry.getValue().setSelected(selected);
        }
    }

    /**
     * The search box counts as focused through either the screen's focus or its own flag. Any
     * other focused EditBox counts as an inline field.
     */
    private FlashUiInputContext inputContext() {
        GuiEventListener focused = getFocused();
        boolean searchFocused = searchBox != null && (focused == searchBox || searchBox.isFocused());
        boolean inlineFieldFocused = focused instanceof EditBox && focused != searchBox;
        return new FlashUiInputContext(searchFocused, inlineFieldFocused, state.searchQuery());
    }

    private void focusSearch() {
        if (searchBox == null) {
            return;
        }
        // Both the screen focus and the box's own focus flag are set; setting only one would leave
        // them disagreeing.
        setFocused(searchBox);
        searchBox.setFocused(true);
    }

    /**
     * Clears the EditBox focus flags explicitly, as well as the screen's focus.
     */
    private void clearFlashUiFocus() {
        GuiEventListener focused = getFocused();
        if (focused instanceof EditBox editBox) {
            editBox.setFocused(false);
        }
        if (searchBox != null) {
            searchBox.setFocused(false);
        }
        setFocused(null);
    }

    /**
     * Steps through `focusableWidgets` with wrap-around. With 5 entries, index 4 plus 1 goes to 0,
     * and index 0 minus 1 gives ((-1) % 5 + 5) % 5 = 4. With nothing focused, forward picks the
     * first entry and backward picks the last.
     */
    private void moveFlashUiFocus(int direction) {
        if (focusableWidgets.isEmpty()) {
            return;
        }
        GuiEventListener focused = getFocused();
        int currentIndex = -1;
        for (int i = 0; i < focusableWidgets.size(); i++) {
            if (focusableWidgets.get(i) == focused) {
                currentIndex = i;
                break;
            }
        }
        int size = focusableWidgets.size();
        int nextIndex;
        if (currentIndex < 0) {
            nextIndex = direction >= 0 ? 0 : size - 1;
        } else {
            // Adding `size` before the second modulo keeps the index non-negative, because Java's
            // % keeps the sign of the dividend.
            nextIndex = ((currentIndex + direction) % size + size) % size;
        }
        if (focused instanceof EditBox editBox) {
            editBox.setFocused(false);
        }
        AbstractWidget target = focusableWidgets.get(nextIndex);
        setFocused(target);
        if (target instanceof EditBox editBox) {
            editBox.setFocused(true);
        }
    }

    /**
     * Clears focus so no field shows as focused while the capture waits for input.
     */
    private void beginKeybindCapture(FlashUiControl control) {
        capturingKeybind = control;
        suppressNextCaptureMouse = true;
        clearFlashUiFocus();
    }

    private boolean isCapturingKeybind(FlashUiControl control) {
        // Compares by identity, not equality.
        return capturingKeybind == control;
    }

    private void finishKeybindCapture() {
        capturingKeybind = null;
        suppressNextCaptureMouse = false;
        // Rebuilding lets widgets show the new binding and leave their capturing appearance.
        rebuildFlashUiWidgets();
    }

    /**
     * Turns the GLFW modifier bitmask into flags, in the order Shift, Control, Alt, Super.
     */
    private FlashUiKeyModifiers modifiersFromGlfw(int modifiers) {
        return new FlashUiKeyModifiers(
                (modifiers & GLFW.GLFW_MOD_SHIFT) != 0,
                (modifiers & GLFW.GLFW_MOD_CONTROL) != 0,
                (modifiers & GLFW.GLFW_MOD_ALT) != 0,
                (modifiers & GLFW.GLFW_MOD_SUPER) != 0);
    }

    private void runOnClosedOnce() {
        if (onClosedRan) {
            return;
        }
        // The flag is set before the callback runs, so a callback that triggers removal again does
        // not run twice.
        onClosedRan = true;
        if (onClosed != null) {
            onClosed.run();
        }
    }
}
