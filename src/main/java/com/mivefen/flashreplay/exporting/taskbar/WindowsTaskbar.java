/*
 * Drives a native taskbar progress interface through JNA by calling methods at fixed slots of its
 * COM method table. The constructor takes an interface pointer and a window handle, and it runs
 * HR_INIT once before anything else. Each ITaskbar operation becomes one or two such calls, and
 * any failed HRESULT is turned into an IllegalStateException. close clears the progress and then
 * releases the pointer, so the object must not be used afterwards.
 */
package com.mivefen.flashreplay.exporting.taskbar;

import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.COM.COMInvoker;
import com.sun.jna.platform.win32.W32Errors;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;

import java.util.Objects;

public final class WindowsTaskbar extends COMInvoker implements ITaskbar {
    private final WinDef.HWND hwnd;

    WindowsTaskbar(Pointer ptr, WinDef.HWND hwnd) {
        setPointer(Objects.requireNonNull(ptr, "ptr"));
        this.hwnd = Objects.requireNonNull(hwnd, "hwnd");
        // HR_INIT must succeed before any other call. If it fails, the pointer is released and the
        // constructor throws.
        try {
            call(VTableCall.HR_INIT);
        } catch (RuntimeException e) {
            call(VTableCall.RELEASE);
            throw e;
        }
    }

    /**
     * COM methods take the interface pointer as their first argument, so it is put in front of the
     * caller's arguments before invoking the slot by index.
     */
    private void call(VTableCall call, Object... objects) {
        Object[] args = new Object[objects.length + 1];
        args[0] = this.getPointer();
        System.arraycopy(objects, 0, args, 1, objects.length);
        var result = (WinNT.HRESULT) _invokeNativeObject(call.vtableIndex, args, WinNT.HRESULT.class);
        if (W32Errors.FAILED(result)) {
            throw new IllegalStateException("Windows taskbar COM call failed: " + call);
        }
    }

    @Override
    public void close() {
        // Progress is cleared while the pointer is still valid, because no call can be made after
        // RELEASE.
        reset();
        call(VTableCall.RELEASE);
    }

    @Override
    public void reset() {
        setState(ProgressState.NO_PROGRESS);
    }

    @Override
    public void setProgress(long count, long outOf) {
        // The window handle selects which taskbar entry shows the count out of outOf.
        call(VTableCall.SET_PROGRESS_VALUE, this.hwnd, count, outOf);
    }

    @Override
    public void setPaused() {
        setState(ProgressState.PAUSED);
    }

    @Override
    public void setNormal() {
        setState(ProgressState.NORMAL);
    }

    private void setState(ProgressState state) {
        call(VTableCall.SET_PROGRESS_STATE, this.hwnd, state.flag);
    }

    /**
     * Each constant holds the method-table slot passed to _invokeNativeObject; a wrong index calls
     * a different native method.
     */
    enum VTableCall {
        RELEASE(2), HR_INIT(3), SET_PROGRESS_VALUE(9), SET_PROGRESS_STATE(10);

        private final int vtableIndex;

        VTableCall(int vtableIndex) {
            this.vtableIndex = vtableIndex;
        }
    }

    /**
     * Flag values passed unchanged to SET_PROGRESS_STATE.
     */
    enum ProgressState {
        NO_PROGRESS(0), NORMAL(2), PAUSED(8);

        private final int flag;

        ProgressState(int flag) {
            this.flag = flag;
        }
    }
}
