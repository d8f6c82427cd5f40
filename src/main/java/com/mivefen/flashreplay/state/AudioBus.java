package com.mivefen.flashreplay.state;

/** One of the independent audio buses of the mixer. */
public enum AudioBus {
    /** Affects every bus equally. */
    MASTER,
    /** Voice sounds. */
    VOICE,
    /** All other in-world sounds. */
    GAME,
    /** Music and records. */
    MUSIC
}
