/*
 * Holds one codec's encoder names, their tiers and a transparency flag, copying the arrays both in
 * and out.
 */
package com.mivefen.flashreplay.combo_options;

final class CodecEncoderDiscoveryResult {
    private final String[] encoders;
    private final String[] tiers;
    private final boolean supportsTransparency;

    CodecEncoderDiscoveryResult(String[] encoders, String[] tiers, boolean supportsTransparency) {
        this.encoders = encoders == null ? new String[0] : encoders.clone();
        // Null or mismatched tiers become all-null tiers sized to the encoders, which keeps
        // indices aligned.
        if (tiers != null && tiers.length == this.encoders.length) {
            this.tiers = tiers.clone();
        } else {
            this.tiers = new String[this.encoders.length];
        }
        this.supportsTransparency = supportsTransparency;
    }

    String[] encoders() {
        return encoders.clone();
    }

    String[] tiers() {
        return tiers.clone();
    }

    boolean supportsTransparency() {
        return supportsTransparency;
    }
}
