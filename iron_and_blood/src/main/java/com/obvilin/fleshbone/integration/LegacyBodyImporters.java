/*
 * Runs the legacy body importer on an entity's body data only while that data reports its legacy
 * import as incomplete, so later calls skip finished data.
 */
package com.obvilin.fleshbone.integration;

import com.obvilin.fleshbone.data.IBodyData;
import com.obvilin.fleshbone.integration.iab.LegacyObviLinBodyImporter;

import net.minecraft.world.entity.LivingEntity;

public final class LegacyBodyImporters {
    private LegacyBodyImporters() {
    }

    public static void tryImport(LivingEntity entity, IBodyData data) {
        if (!data.legacyImportComplete()) LegacyObviLinBodyImporter.importInto(entity, data);
    }
}
