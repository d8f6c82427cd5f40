// Stand-in for Minecraft's SynchedEntityData (host; not rebuilt): an entity's synced data slots and their wire values.
package net.minecraft.network.syncher;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;

public class SynchedEntityData {
	private static final int EOF_MARKER = 255;
	private final SyncedDataHolder entity;
	public final DataItem<?>[] itemsById;
	private boolean isDirty;

	SynchedEntityData(SyncedDataHolder entity, DataItem<?>[] itemsById) {
		this.entity = entity;
		this.itemsById = itemsById;
	}

	@SuppressWarnings("unchecked")
	private <T> DataItem<T> getItem(EntityDataAccessor<T> accessor) {
		return (DataItem<T>) itemsById[accessor.id()];
	}

	public <T> T get(EntityDataAccessor<T> accessor) {
		return getItem(accessor).getValue();
	}

	public <T> void set(EntityDataAccessor<T> accessor, T value) {
		set(accessor, value, false);
	}

	public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
		DataItem<T> item = getItem(accessor);
		if (force || !Objects.equals(value, item.getValue())) {
			item.setValue(value);
			entity.onSyncedDataUpdated(accessor);
			item.setDirty(true);
			isDirty = true;
		}
	}

	public boolean isDirty() {
		return isDirty;
	}

	public List<DataValue<?>> packDirty() {
		if (!isDirty) {
			return null;
		}
		List<DataValue<?>> values = new ArrayList<>();
		for (DataItem<?> item : itemsById) {
			if (item.isDirty()) {
				item.setDirty(false);
				values.add(item.value());
			}
		}
		isDirty = false;
		return values;
	}

	public List<DataValue<?>> getNonDefaultValues() {
		List<DataValue<?>> values = null;
		for (DataItem<?> item : itemsById) {
			if (!item.isSetToDefault()) {
				if (values == null) {
					values = new ArrayList<>();
				}
				values.add(item.value());
			}
		}
		return values;
	}

	public void assignValues(List<DataValue<?>> values) {
		for (DataValue<?> value : values) {
			DataItem<?> item = itemsById[value.id];
			assignValue(item, value);
			entity.onSyncedDataUpdated(item.getAccessor());
		}
		entity.onSyncedDataUpdated(values);
	}

	private <T> void assignValue(DataItem<T> target, DataValue<?> source) {
		if (!Objects.equals(source.serializer, target.accessor.serializer())) {
			throw new IllegalStateException(String.format(java.util.Locale.ROOT, "Invalid entity data item type for field %d on entity %s: old=%s(%s), new=%s(%s)",
					target.accessor.id(), entity, target.value, target.value.getClass(), source.value, source.value.getClass()));
		}
		@SuppressWarnings("unchecked")
		T value = (T) source.value;
		target.setValue(value);
	}

	public static class Builder {
		private final SyncedDataHolder entity;
		private final List<DataItem<?>> items = new ArrayList<>();

		public Builder(SyncedDataHolder entity) {
			this.entity = entity;
		}

		/**
		 * Unlike the game's builder, this grows to fit any id and does not reject a serializer
		 * missing from EntityDataSerializers, so such a serializer fails only later, when
		 * DataValue.write throws.
		 */
		public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
			int id = accessor.id();
			while (items.size() <= id) {
				items.add(null);
			}
			if (items.get(id) != null) {
				throw new IllegalArgumentException("Duplicate id value for " + id + "!");
			}
			items.set(id, new DataItem<>(accessor, value));
			return this;
		}

		public SynchedEntityData build() {
			for (int i = 0; i < items.size(); i++) {
				if (items.get(i) == null) {
					throw new IllegalStateException("Entity " + entity.getClass() + " has not defined synched data value " + i);
				}
			}
			return new SynchedEntityData(entity, items.toArray(new DataItem<?>[0]));
		}
	}

	public static class DataItem<T> {
		final EntityDataAccessor<T> accessor;
		T value;
		private final T initialValue;
		private boolean dirty;

		public DataItem(EntityDataAccessor<T> accessor, T value) {
			this.accessor = accessor;
			this.initialValue = value;
			this.value = value;
		}

		public EntityDataAccessor<T> getAccessor() {
			return accessor;
		}

		public void setValue(T value) {
			this.value = value;
		}

		public T getValue() {
			return value;
		}

		public boolean isDirty() {
			return dirty;
		}

		public void setDirty(boolean dirty) {
			this.dirty = dirty;
		}

		public boolean isSetToDefault() {
			return Objects.equals(initialValue, value);
		}

		public DataValue<T> value() {
			return DataValue.create(accessor, value);
		}
	}

	public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
		public static <T> DataValue<T> create(EntityDataAccessor<T> accessor, T value) {
			EntityDataSerializer<T> serializer = accessor.serializer();
			return new DataValue<>(accessor.id(), serializer, serializer.copy(value));
		}

		public void write(RegistryFriendlyByteBuf output) {
			int serializerId = EntityDataSerializers.getSerializedId(serializer);
			if (serializerId < 0) {
				throw new io.netty.handler.codec.EncoderException("Unknown serializer type " + serializer);
			}
			output.writeByte(id);
			output.writeVarInt(serializerId);
			serializer.codec().encode(output, value);
		}

		public static DataValue<?> read(RegistryFriendlyByteBuf input, int id) {
			int serializerId = input.readVarInt();
			EntityDataSerializer<?> serializer = EntityDataSerializers.getSerializer(serializerId);
			if (serializer == null) {
				throw new DecoderException("Unknown serializer type " + serializerId);
			}
			return read(input, id, serializer);
		}

		private static <T> DataValue<T> read(RegistryFriendlyByteBuf input, int id, EntityDataSerializer<T> serializer) {
			return new DataValue<>(id, serializer, serializer.codec().decode(input));
		}

		public static List<DataValue<?>> unpack(RegistryFriendlyByteBuf input) {
			List<DataValue<?>> values = new ArrayList<>();
			int id;
			while ((id = input.readUnsignedByte()) != EOF_MARKER) {
				values.add(read(input, id));
			}
			return values;
		}

		public static void pack(List<DataValue<?>> values, RegistryFriendlyByteBuf output) {
			for (DataValue<?> value : values) {
				value.write(output);
			}
			output.writeByte(EOF_MARKER);
		}
	}
}
