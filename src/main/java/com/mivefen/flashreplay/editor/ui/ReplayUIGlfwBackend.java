package com.mivefen.flashreplay.editor.ui;

import imgui.lordbanana.ImGui;
import imgui.lordbanana.ImGuiIO;
import imgui.lordbanana.glfw.ImGuiImplGlfw;

import org.lwjgl.glfw.GLFW;

/**
 * The editor's GLFW platform backend: imgui-java's GLFW backend plus the cursor grab used for
 * mouse-look over the replay frame, and queued synthetic clicks for the runtime smoke test.
 */
public class ReplayUIGlfwBackend extends ImGuiImplGlfw
{
	private long windowHandle = 0L;

	private boolean grabbed = false;
	/** Key whose release ends the grab, or -1 when no key holds it. */
	private int grabKey = -1;
	/** Whether releasing every mouse button ends the grab. */
	private boolean grabUntilMouseUp = false;
	/** Cursor position to restore when the grab ends. */
	private double restoreCursorX = 0.0;
	private double restoreCursorY = 0.0;

	private enum ClickPhase
	{
		IDLE,
		QUEUED,
		PRESSED
	}

	private ClickPhase clickPhase = ClickPhase.IDLE;
	private float clickX = 0.0F;
	private float clickY = 0.0F;
	private int clickButton = 0;
	private int clicksRequested = 0;
	private int clicksPressed = 0;
	private int clicksReleased = 0;

	@Override
	public boolean init(long windowId, boolean installCallbacks)
	{
		this.windowHandle = windowId;
		return super.init(windowId, installCallbacks);
	}

	@Override
	public void shutdown()
	{
		if (grabbed)
		{
			setGrabbed(false, -1, false, (float) restoreCursorX, (float) restoreCursorY);
		}
		super.shutdown();
	}

	/**
	 * Grabs or releases the cursor. A grab hides and locks the cursor after parking it at
	 * (cursorX, cursorY); it ends when {@code key} (if not -1) is released, or, with
	 * {@code untilMouseUp}, when no mouse button is held any more. Releasing restores the cursor
	 * to where it was when the grab began.
	 */
	public void setGrabbed(boolean grabbed, int key, boolean untilMouseUp, float cursorX, float cursorY)
	{
		if (windowHandle == 0L)
		{
			return;
		}
		if (grabbed)
		{
			if (!this.grabbed)
			{
				double[] x = new double[1];
				double[] y = new double[1];
				GLFW.glfwGetCursorPos(windowHandle, x, y);
				restoreCursorX = x[0];
				restoreCursorY = y[0];
			}
			this.grabbed = true;
			this.grabKey = key;
			this.grabUntilMouseUp = untilMouseUp;
			GLFW.glfwSetCursorPos(windowHandle, cursorX, cursorY);
			GLFW.glfwSetInputMode(windowHandle, GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_DISABLED);
		}
		else if (this.grabbed)
		{
			this.grabbed = false;
			this.grabKey = -1;
			this.grabUntilMouseUp = false;
			GLFW.glfwSetInputMode(windowHandle, GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_NORMAL);
			GLFW.glfwSetCursorPos(windowHandle, restoreCursorX, restoreCursorY);
		}
	}

	public boolean isGrabbed()
	{
		return grabbed;
	}

	@Override
	public void newFrame()
	{
		super.newFrame();
		releaseGrabIfDone();
		injectRuntimeSmokeClick();
	}

	private void releaseGrabIfDone()
	{
		if (!grabbed)
		{
			return;
		}
		boolean keyReleased = grabKey >= 0 && GLFW.glfwGetKey(windowHandle, grabKey) != GLFW.GLFW_PRESS;
		boolean mouseReleased = grabUntilMouseUp && !anyMouseButtonDown();
		if (keyReleased || mouseReleased)
		{
			setGrabbed(false, -1, false, (float) restoreCursorX, (float) restoreCursorY);
		}
	}

	private boolean anyMouseButtonDown()
	{
		for (int button = GLFW.GLFW_MOUSE_BUTTON_1; button <= GLFW.GLFW_MOUSE_BUTTON_LAST; button++)
		{
			if (GLFW.glfwGetMouseButton(windowHandle, button) == GLFW.GLFW_PRESS)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Queues a click at (x, y) in ImGui coordinates: the press is fed at the next frame, the
	 * release at the one after, so widgets see a full click.
	 */
	public void requestRuntimeSmokeMouseClick(float x, float y, int button)
	{
		clickX = x;
		clickY = y;
		clickButton = button;
		clickPhase = ClickPhase.QUEUED;
		clicksRequested++;
	}

	private void injectRuntimeSmokeClick()
	{
		if (clickPhase == ClickPhase.IDLE)
		{
			return;
		}
		// Fed after the backend's own mouse update, so these events are the frame's last word.
		ImGuiIO io = ImGui.getIO();
		io.addMousePosEvent(clickX, clickY);
		if (clickPhase == ClickPhase.QUEUED)
		{
			io.addMouseButtonEvent(clickButton, true);
			clickPhase = ClickPhase.PRESSED;
			clicksPressed++;
		}
		else
		{
			io.addMouseButtonEvent(clickButton, false);
			clickPhase = ClickPhase.IDLE;
			clicksReleased++;
		}
	}

	public String runtimeSmokeMouseInjectionDiagnostics()
	{
		return "phase=" + clickPhase
			+ ", button=" + clickButton
			+ ", x=" + clickX
			+ ", y=" + clickY
			+ ", requested=" + clicksRequested
			+ ", pressed=" + clicksPressed
			+ ", released=" + clicksReleased
			+ ", grabbed=" + grabbed;
	}
}
