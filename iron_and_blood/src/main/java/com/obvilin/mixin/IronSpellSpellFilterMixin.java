/*
 * Right after the SpellFilter class's static initializer finishes, replaces its two static
 * school-to-spell-list caches with ConcurrentHashMap copies. From then on, reads and writes to
 * those caches go to the concurrent maps. Pseudo lets the mixin load without the target class
 * being present.
 */
package com.obvilin.mixin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Replaces Iron's spell filter caches with concurrent maps. */
@Pseudo
@Mixin(targets = "io.redspace.ironsspellbooks.loot.SpellFilter", remap = false)
public abstract class IronSpellSpellFilterMixin {
    /**
     * Mutable drops the final modifier so the injected static code can reassign the field, and
     * Shadow binds it to the target's own field.
     */
    @Mutable
    @Final
    @Shadow(remap = false)
    private static Map<Object, List<Object>> SPELLS_FOR_SCHOOL;

    @Mutable
    @Final
    @Shadow(remap = false)
    private static Map<Object, List<Object>> SPELLS_FOR_SCHOOL_FORCED;

    /**
     * TAIL runs after the original maps are built, so the copies keep every entry the initializer
     * added. require = 0 means a missing match is not an error.
     */
    @Inject(method = "<clinit>", at = @At("TAIL"), require = 0)
    private static void obviLin$useConcurrentSpellFilterCaches(CallbackInfo callback) {
        // ConcurrentHashMap rejects null keys and values, so a null entry in the original map
        // would throw here.
        SPELLS_FOR_SCHOOL = new ConcurrentHashMap<>(SPELLS_FOR_SCHOOL);
        SPELLS_FOR_SCHOOL_FORCED = new ConcurrentHashMap<>(SPELLS_FOR_SCHOOL_FORCED);
    }
}
