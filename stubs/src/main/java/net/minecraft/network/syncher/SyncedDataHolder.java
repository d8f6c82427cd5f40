// Stand-in for Minecraft's SyncedDataHolder (host; not rebuilt): the owner told about synced data changes.
package net.minecraft.network.syncher;

import java.util.List;

public interface SyncedDataHolder {
	void onSyncedDataUpdated(EntityDataAccessor<?> accessor);

	void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> values);
}
