/*
 * Builds Minecraft part definitions for humanoid limbs cut into chained segments, each added as a
 * child of the segment above and offset to the joint, so posing a parent carries the rest of the
 * limb. The segment heights of every limb sum to 12 (5+4+3, 5+7, 6+6), and each segment's texture
 * V is the previous one's plus that segment's height, so under the standard box UV layout the side
 * strips are consecutive slices of one 12-row limb texture. The vertical inflate is split so
 * segments meet exactly at joints while the limb's two outer ends still grow by the full amount.
 * Faces on internal joints are hidden through the direction sets passed to cube and terminalCube.
 */
package com.mivefen.flashreplay.actor.skeleton.client;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDefinition;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.core.Direction;

/** Builds humanoid limbs split into chained segments (upper arm, forearm, hand; thigh, calf). */
public final class HumanoidRichRigMesh {
    private HumanoidRichRigMesh() {
    }

    /**
     * The first segment of each limb keeps every face but UP, the face these names treat as a
     * cube's max-Y (joint) side.
     */
    private static final Set<Direction> NO_INTERNAL_MAX_Y = without(Direction.UP);
    private static final Set<Direction> NO_INTERNAL_VERTICAL_CAPS = without(Direction.UP, Direction.DOWN);
    /**
     * Used only by the extra cap cube of a terminal segment, which draws nothing but that exterior
     * end face.
     */
    private static final Set<Direction> EXTERIOR_MAX_Y_CAP_ONLY = Set.of(Direction.UP);

    public static void splitArm(PartDefinition root, String upperId, String forearmId, String handId,
                                int texU, int texV, float boxOriginX, float width,
                                float pivotX, float pivotY, boolean mirror, CubeDeformation deform) {
        final int upperArmH = 5;
        final int forearmH = 4;
        final int handH = 3;
        final int depth = 4;
        // Worked example with growY 0.5: the boundary deformation grows Y by 0.25 on each side and
        // the upper box origin moves up by 0.25, so it spans -2.5 to 3 and only its outer end
        // gains the full 0.5.
        final float halfVerticalDeform = deform.growY * 0.5f;
        final CubeDeformation outerBoundaryDeform = boundaryDeformation(deform);
        final CubeDeformation jointDeform = jointDeformation(deform);

        // Segments hide the faces on their internal joint boundaries so adjacent segments do not
        // overlap there; the outer segments use half the vertical inflate and the middle one none.
        PartDefinition upper = root.addOrReplaceChild(upperId,
                cube(texU, texV, mirror, boxOriginX, -2 - halfVerticalDeform, -2, width, upperArmH, depth,
                        outerBoundaryDeform, NO_INTERNAL_MAX_Y),
                PartPose.offset(pivotX, pivotY, 0f));
        // Pivot at upperArmH - 2 = 3, the bottom of the upper box (origin -2 plus height 5); with
        // no vertical inflate the forearm spans 0 to 4 and meets both neighbours exactly.
        PartDefinition fore = upper.addOrReplaceChild(forearmId,
                cube(texU, texV + upperArmH, mirror, boxOriginX, 0, -2, width, forearmH, depth,
                        jointDeform, NO_INTERNAL_VERTICAL_CAPS),
                PartPose.offset(0f, upperArmH - 2f, 0f));
        // The hand's box starts at +halfVerticalDeform, so with growY 0.5 it spans 0 to 3.5: its
        // joint stays at 0 and only the free end grows.
        fore.addOrReplaceChild(handId,
                terminalCube(texU, texV + upperArmH + forearmH, texV, mirror, boxOriginX,
                        halfVerticalDeform, -2, width, handH, depth, outerBoundaryDeform),
                PartPose.offset(0f, forearmH, 0f));
    }

    /**
     * Splits an arm into a two-link chain — {@code upperId} and {@code forearmId}, the latter
     * covering forearm and hand as one box (see {@link #splitArm} for the three-link form).
     * <p>
     * The outer segments use half the vertical inflate; the internal joint face is hidden, and the
     * forearm adds a separate UP-face cap textured from the limb's first texture row.
     */
    public static void splitArmTwoSegment(PartDefinition root, String upperId, String forearmId,
                                          int texU, int texV, float boxOriginX, float width,
                                          float pivotX, float pivotY, boolean mirror, CubeDeformation deform) {
        final int upperArmH = 5;
        final int forearmH = 7;
        final int depth = 4;
        final float halfVerticalDeform = deform.growY * 0.5f;
        final CubeDeformation outerBoundaryDeform = boundaryDeformation(deform);

        PartDefinition upper = root.addOrReplaceChild(upperId,
                cube(texU, texV, mirror, boxOriginX, -2 - halfVerticalDeform, -2, width, upperArmH, depth,
                        outerBoundaryDeform, NO_INTERNAL_MAX_Y),
                PartPose.offset(pivotX, pivotY, 0f));
        // The same joint pattern as splitArm with one fewer link, so the hand has no pivot of its
        // own.
        upper.addOrReplaceChild(forearmId,
                terminalCube(texU, texV + upperArmH, texV, mirror, boxOriginX,
                        halfVerticalDeform, -2, width, forearmH, depth, outerBoundaryDeform),
                PartPose.offset(0f, upperArmH - 2f, 0f));
    }

    public static void splitLeg(PartDefinition root, String thighId, String calfId,
                                int texU, int texV, float pivotX, float pivotY,
                                boolean mirror, CubeDeformation deform) {
        final int thighH = 6;
        final int calfH = 6;
        final int depth = 4;
        final int width = 4;
        final float halfVerticalDeform = deform.growY * 0.5f;
        final CubeDeformation outerBoundaryDeform = boundaryDeformation(deform);

        // Thigh box starts at -halfVerticalDeform, spanning -growY to 6, so the hip end takes the
        // full inflate and the knee end stays at the calf's pivot.
        PartDefinition upper = root.addOrReplaceChild(thighId,
                cube(texU, texV, mirror, -2f, -halfVerticalDeform, -2f, width, thighH, depth,
                        outerBoundaryDeform, NO_INTERNAL_MAX_Y),
                PartPose.offset(pivotX, pivotY, 0f));
        upper.addOrReplaceChild(calfId,
                terminalCube(texU, texV + thighH, texV, mirror, -2f, halfVerticalDeform,
                        -2f, width, calfH, depth, outerBoundaryDeform),
                PartPose.offset(0f, thighH, 0f));
    }

    private static CubeDeformation boundaryDeformation(CubeDeformation source) {
        return new CubeDeformation(source.growX, source.growY * 0.5f, source.growZ);
    }

    /**
     * Dropping vertical growth keeps a middle segment flush with both joints; any growY here would
     * overlap the neighbours.
     */
    private static CubeDeformation jointDeformation(CubeDeformation source) {
        return new CubeDeformation(source.growX, 0f, source.growZ);
    }

    private static CubeListBuilder terminalCube(int texU, int sideTexV, int exteriorCapTexV,
                                                boolean mirror, float x, float y, float z,
                                                float width, float height, float depth,
                                                CubeDeformation deform) {
        CubeListBuilder builder = cube(texU, sideTexV, mirror, x, y, z, width, height, depth,
                deform, NO_INTERNAL_VERTICAL_CAPS);
        // A box's cap UVs depend on texU, texV, width and depth but not height, so placing this
        // cap at the limb's first row reads the same end-cap region an unsplit limb uses, which
        // the main cube at sideTexV would miss.
        builder.cubes.add(new CubeDefinition(null, texU, exteriorCapTexV,
                x, y, z, width, height, depth, deform, mirror, 1f, 1f, EXTERIOR_MAX_Y_CAP_ONLY));
        return builder;
    }

    private static CubeListBuilder cube(int texU, int texV, boolean mirror, float x, float y, float z,
                                        float width, float height, float depth, CubeDeformation deform,
                                        Set<Direction> visibleFaces) {
        CubeListBuilder builder = CubeListBuilder.create();
        builder.cubes.add(new CubeDefinition(null, texU, texV,
                x, y, z, width, height, depth, deform, mirror, 1f, 1f, visibleFaces));
        return builder;
    }

    /**
     * Requiring firstHidden means at least one face is always removed; Set.copyOf makes the result
     * unmodifiable.
     */
    private static Set<Direction> without(Direction firstHidden, Direction... hidden) {
        EnumSet<Direction> faces = EnumSet.allOf(Direction.class);
        faces.remove(firstHidden);
        for (Direction direction : hidden) {
            faces.remove(direction);
        }
        return Set.copyOf(faces);
    }
}
