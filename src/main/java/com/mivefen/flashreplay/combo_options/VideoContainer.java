package com.mivefen.flashreplay.combo_options;

/**
 * Output containers offered by the exporter. extension() is both the file extension and the
 * ContainerCodecMatrix key.
 */
public enum VideoContainer implements ComboOption {
    MP4("MP4", ContainerCodecMatrix.CONTAINER_MP4),
    MKV("Matroska (MKV)", ContainerCodecMatrix.CONTAINER_MKV),
    MOV("QuickTime (MOV)", ContainerCodecMatrix.CONTAINER_MOV),
    WEBM("WebM", ContainerCodecMatrix.CONTAINER_WEBM),
    AVI("AVI", ContainerCodecMatrix.CONTAINER_AVI),
    GIF("GIF", ContainerCodecMatrix.CONTAINER_GIF),
    WEBP("WebP", ContainerCodecMatrix.CONTAINER_WEBP),
    PNG_SEQUENCE("PNG Sequence", ContainerCodecMatrix.CONTAINER_PNG);

    private final String label;
    private final String extension;

    VideoContainer(String label, String extension) {
        this.label = label;
        this.extension = extension;
    }

    @Override
    public String text() {
        return label;
    }

    public String extension() {
        return extension;
    }

    /**
     * Only a PNG sequence: GIF and WebP are image formats too, but they are encoded with their
     * own video codec.
     */
    public boolean isImageSequence() {
        return this == PNG_SEQUENCE;
    }
}
