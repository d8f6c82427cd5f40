// Stand-in for Minecraft's DataLayer (host; not rebuilt): only the members FlashReplay calls. 4-bit light
// values of one 16x16x16 section, two per byte.
package net.minecraft.world.level.chunk;

public class DataLayer {
    private static final int SIZE = 2048;

    private byte[] data;

    public DataLayer() {
    }

    public DataLayer(byte[] data) {
        if (data.length != SIZE) {
            throw new IllegalArgumentException("DataLayer should be " + SIZE + " bytes not: " + data.length);
        }
        this.data = data;
    }

    public int get(int x, int y, int z) {
        if (data == null) {
            return 0;
        }
        int index = y << 8 | z << 4 | x;
        return data[index >> 1] >> ((index & 1) << 2) & 15;
    }

    public byte[] getData() {
        if (data == null) {
            data = new byte[SIZE];
        }
        return data;
    }

    public boolean isEmpty() {
        return data == null;
    }
}
