// Stand-in for Minecraft's Direction (host; not rebuilt): the six axis directions.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.util.StringRepresentable;

public enum Direction implements StringRepresentable {
	DOWN(0, 1, -1, "down", Axis.Y, 0, -1, 0),
	UP(1, 0, -1, "up", Axis.Y, 0, 1, 0),
	NORTH(2, 3, 2, "north", Axis.Z, 0, 0, -1),
	SOUTH(3, 2, 0, "south", Axis.Z, 0, 0, 1),
	WEST(4, 5, 1, "west", Axis.X, -1, 0, 0),
	EAST(5, 4, 3, "east", Axis.X, 1, 0, 0);

	public static final Codec<Direction> CODEC = Codec.STRING.comapFlatMap(name -> {
		Direction direction = byName(name);
		return direction != null ? DataResult.success(direction) : DataResult.error(() -> "Unknown direction: " + name);
	}, Direction::getSerializedName);

	private final int data3d;
	private final int oppositeIndex;
	private final int data2d;
	private final String name;
	private final Axis axis;
	private final int stepX;
	private final int stepY;
	private final int stepZ;

	Direction(int data3d, int oppositeIndex, int data2d, String name, Axis axis, int stepX, int stepY, int stepZ) {
		this.data3d = data3d;
		this.oppositeIndex = oppositeIndex;
		this.data2d = data2d;
		this.name = name;
		this.axis = axis;
		this.stepX = stepX;
		this.stepY = stepY;
		this.stepZ = stepZ;
	}

	public static Direction byName(String name) {
		for (Direction direction : values()) {
			if (direction.name.equals(name)) {
				return direction;
			}
		}
		return null;
	}

	public static Direction from3DDataValue(int value) {
		// For negative values this uses floorMod, so -1 gives EAST. Minecraft takes the absolute
		// remainder instead, so -1 gives UP there.
		return values()[Math.floorMod(value, 6)];
	}

	public int get3DDataValue() {
		return data3d;
	}

	public int get2DDataValue() {
		return data2d;
	}

	public Direction getOpposite() {
		return values()[oppositeIndex];
	}

	public Axis getAxis() {
		return axis;
	}

	public int getStepX() {
		return stepX;
	}

	public int getStepY() {
		return stepY;
	}

	public int getStepZ() {
		return stepZ;
	}

	public Vec3i getUnitVec3i() {
		return new Vec3i(stepX, stepY, stepZ);
	}

	public String getName() {
		return name;
	}

	@Override
	public String getSerializedName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}

	public enum Axis {
		X,
		Y,
		Z;

		public boolean isVertical() {
			return this == Y;
		}

		public boolean isHorizontal() {
			return this != Y;
		}
	}
}
