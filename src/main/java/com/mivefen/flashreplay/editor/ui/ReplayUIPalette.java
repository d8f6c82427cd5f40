package com.mivefen.flashreplay.editor.ui;

import com.mivefen.flashreplay.appearance.AccentPreset;
import com.mivefen.flashreplay.appearance.AccentRamp;
import com.mivefen.flashreplay.appearance.SurfaceScheme;

/**
 * Single source of truth for the editor's ImGui chrome colors. A small set of
 * colors are mutable theme slots rewritten via {@link #applySurfaceScheme} and
 * {@link #applyAccentRamp}; the rest stay static constants. All color values
 * are stored as {@code ImU32} computed by {@link #abgr(int, int, int, int)}.
 *
 * <p>The {@link #fromRgb}/{@link #withAlpha}/{@link #brighten}/{@link #darken}
 * helpers derive tints from existing colors.
 */
public final class ReplayUIPalette
{
	/**
	 * The defaults must stay declared above every slot, because static initialisers run top to
	 * bottom. Below the slots they would still be null when the slots read them.
	 */
	private static final AccentRamp DEFAULT_ACCENT = AccentPreset.FLASH_RED.ramp();
	private static final SurfaceScheme DEFAULT_SURFACE = SurfaceScheme.defaultScheme();

	// Text — neutral; status colors below are reserved for actual state.
	public static final int TEXT_PRIMARY = abgr(0xFF, 0xEC, 0xEE, 0xF3);
	public static final int TEXT_MUTED = abgr(0xFF, 0xA5, 0xAA, 0xB6);
	public static final int TEXT_DISABLED = abgr(0xFF, 0x73, 0x78, 0x84);

	// Surfaces, separators, layering — touched by the surface customizer.
	public static int WINDOW_BG = DEFAULT_SURFACE.windowBgAbgr();
	public static int PANEL_BG = DEFAULT_SURFACE.panelBgAbgr();
	public static int PANEL_RAISED = DEFAULT_SURFACE.panelRaisedAbgr();
	public static int PANEL_DEEP = DEFAULT_SURFACE.panelDeepAbgr();
	public static int POPUP_BG = DEFAULT_SURFACE.popupBgAbgr();
	public static int BORDER = DEFAULT_SURFACE.borderAbgr();
	public static int DIVIDER = DEFAULT_SURFACE.dividerAbgr();

	// Component frames — plain theme surfaces; the active frame follows the
	// accent.
	public static int FRAME_BG = DEFAULT_SURFACE.frameBgAbgr();
	public static int FRAME_BG_HOVERED = DEFAULT_SURFACE.frameBgHoveredAbgr();
	public static int FRAME_BG_ACTIVE = DEFAULT_ACCENT.frameActiveAbgr();

	// Hue-coded accents (flash red default).
	public static int ACCENT = DEFAULT_ACCENT.baseAbgr();
	public static int ACCENT_HOVERED = DEFAULT_ACCENT.hoverAbgr();
	public static int ACCENT_ACTIVE = DEFAULT_ACCENT.activeAbgr();
	public static int ACCENT_DEEP = DEFAULT_ACCENT.deepAbgr();

	// Header rows — derived from ACCENT so they re-tint when the user changes
	// accent.
	public static int HEADER = withAlpha(ACCENT, 0x55);
	public static int HEADER_HOVERED = withAlpha(ACCENT_HOVERED, 0x73);
	public static int HEADER_ACTIVE = withAlpha(ACCENT_ACTIVE, 0xA8);
	public static final int STATUS_ERROR = abgr(0xFF, 0xF0, 0x6A, 0x6A);
	public static final int STATUS_WARNING = abgr(0xFF, 0xD7, 0xA8, 0x4B);
	public static final int STATUS_INFO = abgr(0xFF, 0x80, 0xB7, 0xFF);
	public static final int STATUS_READY = abgr(0xFF, 0x74, 0xCA, 0x8A);
	/**
	 * These aliases copy the status values once. The status colors are final, so they can never
	 * drift apart.
	 */
	public static final int STATUS_OK = STATUS_READY;
	public static final int STATUS_WARN = STATUS_WARNING;
	public static final int CLIP_OK = STATUS_READY;
	public static final int CLIP_WARN = STATUS_WARNING;
	public static final int CLIP_ERROR = STATUS_ERROR;
	public static final int SESSION_WARN_TINT = withAlpha(STATUS_WARNING, 0x2E);
	public static final int SESSION_ERROR_TINT = withAlpha(STATUS_ERROR, 0x2E);
	public static final int AXIS_X = abgr(0xFF, 0xFF, 0x44, 0x44);
	public static final int AXIS_Y = abgr(0xFF, 0x44, 0xCC, 0x44);
	public static final int AXIS_Z = abgr(0xFF, 0x44, 0x88, 0xFF);
	public static final int KEYFRAME_AXIS_X = abgr(0xFF, 0x5A, 0x5A, 0xEF);
	public static final int KEYFRAME_AXIS_Y = abgr(0xFF, 0x5A, 0xEF, 0x7C);
	public static final int KEYFRAME_AXIS_Z = abgr(0xFF, 0xEF, 0x8C, 0x5A);
	// TIMELINE_GRID_MAJOR tracks DIVIDER and TIMELINE_GRID_MINOR tracks BORDER
	// (see applySurfaceScheme) so grid lines follow a surface-theme switch.
	public static int TIMELINE_GRID_MAJOR = DIVIDER;
	public static int TIMELINE_GRID_MINOR = BORDER;
	public static final int TIMELINE_LABEL_SECONDARY = abgr(0xFF, 0x82, 0x88, 0x96);
	public static final int TIMELINE_PLAYHEAD = abgr(0xFF, 0xF2, 0xF4, 0xF8);
	public static final int TIMELINE_PLAYHEAD_STALE = withAlpha(TIMELINE_PLAYHEAD, 0x88);
	public static final int TIMELINE_PLAYHEAD_IDLE = withAlpha(TIMELINE_PLAYHEAD, 0xBF);
	// The tracklist row background — a surface (not an ImGui widget color), so
	// it follows the live theme rather than staying a static neutral.
	public static int TIMELINE_TRACKLIST_BG = PANEL_BG;
	// The export range's own identity — warning-tinted so it never reads as
	// the accent-colored measure selection.
	public static final int TIMELINE_EXPORT_FILL = abgr(0x2E, 0xD7, 0xA8, 0x4B);
	/**
	 * Same RGB as STATUS_WARNING at lower alphas, so the export range stays warning-tinted.
	 */
	public static final int TIMELINE_EXPORT_FILL_PROMINENT = abgr(0x4D, 0xD7, 0xA8, 0x4B);
	public static final int TIMELINE_EXPORT_EDGE = abgr(0xFF, 0xD7, 0xA8, 0x4B);
	// Measure selection: a light tint of the accent; follows the live accent.
	public static int TIMELINE_SELECTION_FILL = withAlpha(ACCENT, 0x24);
	public static int TIMELINE_SELECTION_EDGE = ACCENT;
	// Selected keyframe: a full accent fill makes it obvious instantly; the
	// disabled variant keeps that emphasis (just ghosted alpha) so disabling
	// a selected frame doesn't drop it to the same neutral as never-selected.
	public static int TIMELINE_KEYFRAME_SELECTED = ACCENT;
	public static int TIMELINE_KEYFRAME_DISABLED_SELECTED = withAlpha(ACCENT, 0x80);
	// Timeline warning marker.
	public static final int TIMELINE_WARNING = abgr(0xFF, 0xFF, 0x9A, 0x30);

	// Zoom bar colors: background, track and handle.
	public static int ZOOM_BAR_BG = PANEL_DEEP;
	public static int ZOOM_BAR_TRACK = PANEL_RAISED;
	public static final int ZOOM_BAR_HANDLE = TEXT_MUTED;
	public static final int TRANSPORT_SLOW_ACTIVE = abgr(0xFF, 0xFF, 0x6C, 0x7A);
	public static final int TRANSPORT_FAST_ACTIVE = abgr(0xFF, 0x74, 0xCA, 0x8A);

	private ReplayUIPalette()
	{
	}

	/**
	 * Sets the accent slots and their derived tints from the ramp (the default
	 * ramp on {@code null}). Returns whether any accent slot changed.
	 */
	public static boolean applyAccentRamp(AccentRamp ramp)
	{
		AccentRamp safeRamp = ramp == null ? DEFAULT_ACCENT : ramp;
		int nextAccent = safeRamp.baseAbgr();
		int nextHovered = safeRamp.hoverAbgr();
		int nextActive = safeRamp.activeAbgr();
		int nextDeep = safeRamp.deepAbgr();
		int nextFrameActive = safeRamp.frameActiveAbgr();
		// Compared before any write. Derived tints are left out because they follow from the
		// compared slots.
		boolean changed = ACCENT != nextAccent || ACCENT_HOVERED != nextHovered || ACCENT_ACTIVE != nextActive
			|| ACCENT_DEEP != nextDeep || FRAME_BG_ACTIVE != nextFrameActive;
		ACCENT = nextAccent;
		ACCENT_HOVERED = nextHovered;
		ACCENT_ACTIVE = nextActive;
		ACCENT_DEEP = nextDeep;
		FRAME_BG_ACTIVE = nextFrameActive;
		// Recomputed after ACCENT is written; otherwise the tints would keep the previous accent.
		HEADER = withAlpha(ACCENT, 0x55);
		HEADER_HOVERED = withAlpha(ACCENT_HOVERED, 0x73);
		HEADER_ACTIVE = withAlpha(ACCENT_ACTIVE, 0xA8);
		TIMELINE_SELECTION_FILL = withAlpha(ACCENT, 0x24);
		TIMELINE_SELECTION_EDGE = ACCENT;
		TIMELINE_KEYFRAME_SELECTED = ACCENT;
		TIMELINE_KEYFRAME_DISABLED_SELECTED = withAlpha(ACCENT, 0x80);
		return changed;
	}

	/**
	 * Sets the surface slots and the slots that track them from the scheme
	 * (the default scheme on {@code null}). Returns whether any surface slot
	 * changed.
	 */
	public static boolean applySurfaceScheme(SurfaceScheme scheme)
	{
		SurfaceScheme safeScheme = scheme == null ? DEFAULT_SURFACE : scheme;
		int nextWindowBg = safeScheme.windowBgAbgr();
		int nextPanelBg = safeScheme.panelBgAbgr();
		int nextPanelRaised = safeScheme.panelRaisedAbgr();
		int nextPanelDeep = safeScheme.panelDeepAbgr();
		int nextPopupBg = safeScheme.popupBgAbgr();
		int nextBorder = safeScheme.borderAbgr();
		int nextDivider = safeScheme.dividerAbgr();
		int nextFrameBg = safeScheme.frameBgAbgr();
		int nextFrameHovered = safeScheme.frameBgHoveredAbgr();
		// Compared before any write, so the result reports only real surface changes.
		boolean changed = WINDOW_BG != nextWindowBg || PANEL_BG != nextPanelBg || PANEL_RAISED != nextPanelRaised
			|| PANEL_DEEP != nextPanelDeep || POPUP_BG != nextPopupBg || BORDER != nextBorder
			|| DIVIDER != nextDivider || FRAME_BG != nextFrameBg || FRAME_BG_HOVERED != nextFrameHovered;
		WINDOW_BG = nextWindowBg;
		PANEL_BG = nextPanelBg;
		PANEL_RAISED = nextPanelRaised;
		PANEL_DEEP = nextPanelDeep;
		POPUP_BG = nextPopupBg;
		BORDER = nextBorder;
		DIVIDER = nextDivider;
		FRAME_BG = nextFrameBg;
		FRAME_BG_HOVERED = nextFrameHovered;
		// Tracking slots copy the surface slots only after those are assigned, so they never pick
		// up the previous scheme.
		TIMELINE_GRID_MAJOR = DIVIDER;
		TIMELINE_GRID_MINOR = BORDER;
		TIMELINE_TRACKLIST_BG = PANEL_BG;
		ZOOM_BAR_BG = PANEL_DEEP;
		ZOOM_BAR_TRACK = PANEL_RAISED;
		return changed;
	}

	// ──────────── Color helpers ────────────

	/** Pack four 0..255 channels into the ImGui ABGR uint. */
	public static int abgr(int alpha, int red, int green, int blue)
	{
		// Red sits in the low byte and alpha in the high byte, e.g. abgr(0xFF, 0x12, 0x34, 0x56)
		// gives 0xFF563412. Each channel is masked, so out-of-range values wrap instead of
		// spilling into neighbours.
		return ((alpha & 0xFF) << 24) | ((blue & 0xFF) << 16) | ((green & 0xFF) << 8) | (red & 0xFF);
	}

	/** Derive an opaque ABGR from an RGB hex literal (e.g. swatch value). */
	public static int fromRgb(int rgb)
	{
		// fromRgb(0x123456) gives 0xFF563412. Any byte above the 24 RGB bits is ignored and alpha
		// is always opaque.
		return abgr(0xFF, (rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
	}

	/** Replace the high-byte alpha of an ABGR uint. */
	public static int withAlpha(int abgr, int alpha)
	{
		// withAlpha(0xFF563412, 0x55) gives 0x55563412.
		return (abgr & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
	}

	/** Brighten by 20%. */
	public static int brighten(int abgr)
	{
		return brighten(abgr, 120);
	}

	/** Brighten an ABGR by a percent, preserving alpha. */
	public static int brighten(int abgr, int percentage)
	{
		// Integer math that clamps at 255, e.g. 200 * 120 / 100 = 240 but 230 gives 276, clamped
		// to 255.
		int red = Math.min(255, red(abgr) * percentage / 100);
		int green = Math.min(255, green(abgr) * percentage / 100);
		int blue = Math.min(255, blue(abgr) * percentage / 100);
		return ReplayUIPalette.abgr(alpha(abgr), red, green, blue);
	}

	/**
	 * Darken by 20%, preserving alpha.
	 */
	public static int darken(int abgr)
	{
		// Truncating integer math, e.g. 200 becomes 160 and 1 becomes 0.
		return ReplayUIPalette.abgr(alpha(abgr), red(abgr) * 4 / 5, green(abgr) * 4 / 5, blue(abgr) * 4 / 5);
	}

	public static int alpha(int abgr)
	{
		// The unsigned shift keeps a high alpha from sign-extending into the result.
		return (abgr >>> 24) & 0xFF;
	}

	public static int blue(int abgr)
	{
		return (abgr >>> 16) & 0xFF;
	}

	public static int green(int abgr)
	{
		return (abgr >>> 8) & 0xFF;
	}

	public static int red(int abgr)
	{
		return abgr & 0xFF;
	}
}
