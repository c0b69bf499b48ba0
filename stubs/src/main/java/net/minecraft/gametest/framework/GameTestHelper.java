// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

/**
 * A game test over a ServerLevel, with positions relative to an origin. standInRun(timeout, tick)
 * drives it: after each tick it runs the actions that are due and the succeedWhen criteria.
 */
public class GameTestHelper {
    private final ServerLevel level;
    private final BlockPos origin;
    private final List<Scheduled> scheduled = new ArrayList<>();
    private final List<Runnable> criteria = new ArrayList<>();
    private long tick;
    private boolean succeeded;
    @Nullable
    private String failure;

    public GameTestHelper(ServerLevel level, BlockPos origin) {
        this.level = level;
        this.origin = origin;
    }

    public ServerLevel m_177100_() {
        return level;
    }

    private BlockPos absolute(int x, int y, int z) {
        return new BlockPos(origin.m_123341_() + x, origin.m_123342_() + y, origin.m_123343_() + z);
    }

    /** setBlock(x, y, z, block) relative to the origin. */
    public void m_177107_(int x, int y, int z, Block block) {
        level.m_46597_(absolute(x, y, z), block.m_49966_());
    }

    /** absoluteVec(relative) */
    public Vec3 m_177227_(Vec3 relative) {
        return relative.m_82520_(origin.m_123341_(), origin.m_123342_(), origin.m_123343_());
    }

    /** spawn(type, x, y, z): at the block's bottom centre, added to the level. */
    public <E extends Entity> E m_177168_(EntityType<E> type, int x, int y, int z) {
        E entity = type.m_20615_(level);
        if (entity == null) {
            throw new IllegalStateException("Could not create " + type);
        }
        entity.m_20219_(m_177227_(new Vec3(x + 0.5D, y, z + 0.5D)));
        level.m_7967_(entity);
        return entity;
    }

    /** runAtTickTime(tick, action): at that test tick. */
    public void m_177127_(long atTick, Runnable action) {
        scheduled.add(new Scheduled(atTick, action));
    }

    /** runAfterDelay(delay, action) */
    public void m_177306_(long delay, Runnable action) {
        scheduled.add(new Scheduled(tick + delay, action));
    }

    public void m_177412_() {
        succeeded = true;
    }

    /** succeedWhen(criterion): each tick until it runs without throwing. */
    public void m_177423_(Runnable criterion) {
        criteria.add(criterion);
    }

    public void m_246336_(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    /** Runs the test for up to timeoutTicks; null when it succeeded, else the failure message. */
    @Nullable
    public String standInRun(int timeoutTicks, Runnable tickOnce) {
        while (!succeeded && failure == null && tick < timeoutTicks) {
            tickOnce.run();
            tick++;
            try {
                for (Scheduled s : new ArrayList<>(scheduled)) {
                    if (s.at <= tick) {
                        scheduled.remove(s);
                        s.action.run();
                    }
                }
            } catch (RuntimeException e) {
                failure = String.valueOf(e.getMessage());
                break;
            }
            for (Runnable criterion : new ArrayList<>(criteria)) {
                try {
                    criterion.run();
                    criteria.remove(criterion);
                    succeeded = true;
                } catch (RuntimeException e) {
                    // not yet
                }
            }
        }
        if (failure != null) {
            return failure;
        }
        return succeeded ? null : "timed out after " + timeoutTicks + " ticks";
    }

    private record Scheduled(long at, Runnable action) {
    }
}
