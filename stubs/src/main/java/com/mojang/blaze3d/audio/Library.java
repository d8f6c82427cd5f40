// Stand-in for Minecraft's audio Library (host; not rebuilt): the OpenAL handles FlashReplay reads; none is opened here.
package com.mojang.blaze3d.audio;

public class Library {
    public long currentDevice;
    public long context;
}
