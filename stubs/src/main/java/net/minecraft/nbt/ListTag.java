// Stand-in for Minecraft's ListTag (host; not rebuilt): an NBT list (type 9); mixed element types are written wrapped in compounds under "".
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class ListTag extends AbstractList<Tag> implements Tag {
	static final String WRAPPER_MARKER = "";
	private final List<Tag> list;

	public ListTag() {
		this(new ArrayList<>());
	}

	ListTag(List<Tag> list) {
		this.list = list;
	}

	@Override
	public byte getId() {
		return TAG_LIST;
	}

	byte identifyRawElementType() {
		byte type = TAG_END;
		for (Tag tag : list) {
			if (type == TAG_END) {
				type = tag.getId();
			} else if (type != tag.getId()) {
				return TAG_COMPOUND;
			}
		}
		return type;
	}

	@Override
	public void write(DataOutput output) throws IOException {
		byte type = identifyRawElementType();
		boolean wrap = type == TAG_COMPOUND && list.stream().anyMatch(tag -> !(tag instanceof CompoundTag) || isWrapper(tag));
		output.writeByte(type);
		output.writeInt(list.size());
		for (Tag tag : list) {
			if (wrap && (!(tag instanceof CompoundTag) || isWrapper(tag))) {
				CompoundTag wrapper = new CompoundTag();
				wrapper.put(WRAPPER_MARKER, tag);
				wrapper.write(output);
			} else {
				tag.write(output);
			}
		}
	}

	static boolean isWrapper(Tag tag) {
		return tag instanceof CompoundTag compound && compound.size() == 1 && compound.contains(WRAPPER_MARKER);
	}

	static Tag unwrap(CompoundTag compound) {
		return isWrapper(compound) ? compound.get(WRAPPER_MARKER) : compound;
	}

	@Override
	public ListTag copy() {
		List<Tag> copied = new ArrayList<>(list.size());
		for (Tag tag : list) {
			copied.add(tag.copy());
		}
		return new ListTag(copied);
	}

	@Override
	public Optional<ListTag> asList() {
		return Optional.of(this);
	}

	@Override
	public Tag get(int index) {
		return list.get(index);
	}

	@Override
	public Tag set(int index, Tag tag) {
		return list.set(index, tag);
	}

	@Override
	public void add(int index, Tag tag) {
		list.add(index, tag);
	}

	@Override
	public Tag remove(int index) {
		return list.remove(index);
	}

	@Override
	public int size() {
		return list.size();
	}

	public Optional<CompoundTag> getCompound(int index) {
		return index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag tag ? Optional.of(tag) : Optional.empty();
	}

	public CompoundTag getCompoundOrEmpty(int index) {
		return getCompound(index).orElseGet(CompoundTag::new);
	}

	public Optional<String> getString(int index) {
		return index >= 0 && index < list.size() ? list.get(index).asString() : Optional.empty();
	}

	public String getStringOr(int index, String fallback) {
		return getString(index).orElse(fallback);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("[");
		for (int i = 0; i < list.size(); i++) {
			builder.append(i == 0 ? "" : ",").append(list.get(i));
		}
		return builder.append(']').toString();
	}
}
