package com.mivefen.flashreplay.serialization;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.List;

import org.joml.Quaternionf;
import org.joml.Vector3d;

/**
 * Codecs for JOML types, written as plain number lists: a quaternion as [x, y, z, w] and a vector
 * as [x, y, z]. A list of another length fails to decode.
 */
public final class FlashReplayCodecs {
    public static final Codec<Quaternionf> QUATERNIONF = Codec.FLOAT.listOf().comapFlatMap(
            list -> list.size() == 4
                    ? DataResult.success(new Quaternionf(list.get(0), list.get(1), list.get(2), list.get(3)))
                    : DataResult.error(() -> "Quaternion needs 4 values, got " + list.size()),
            quaternion -> List.of(quaternion.x(), quaternion.y(), quaternion.z(), quaternion.w()));

    public static final Codec<Vector3d> VECTOR3D = Codec.DOUBLE.listOf().comapFlatMap(
            list -> list.size() == 3
                    ? DataResult.success(new Vector3d(list.get(0), list.get(1), list.get(2)))
                    : DataResult.error(() -> "Vector needs 3 values, got " + list.size()),
            vector -> List.of(vector.x(), vector.y(), vector.z()));

    private FlashReplayCodecs() {
    }
}
