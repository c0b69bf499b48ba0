/*
 * Turns a moving head position and its recorded history into a chain of up to 28 grid-snapped
 * cells, stored as x, y, z triples in cells. build walks each history segment in fine sub-steps
 * and snaps each sample with BloodPixelScalePolicy.floor. It drops repeats and cells inside the
 * head's footprint, and nudges some cells sideways by one pixel. appendConnected then fills gaps
 * so neighbouring cells differ by at most one pixel on each axis. An instance is reusable: each
 * build resets count, and readers must stop at count because older triples remain in the array.
 */
package com.obvilin.blood;

/** Builds a trail of connected cells on the 1/16-block grid behind a moving head. */
public final class BloodArcTrail
{
    public static final int MAX_CELLS = 28;
    public static final int MAX_SATELLITES = 3;

    public final double[] cells = new double[MAX_CELLS * 3];
    public int count;

    /** {@code history} holds {@code points} positions as consecutive x, y, z triples, traced from the head. */
    public void build(double x, double y, double z, double[] history, int points, float headSize, int seed)
    {
        // Resets count without clearing the array; triples past count are left over from earlier
        // builds.
        count = 0;
        double hx = BloodPixelScalePolicy.floor(x);
        double hy = BloodPixelScalePolicy.floor(y);
        double hz = BloodPixelScalePolicy.floor(z);
        double lastX = hx;
        double lastY = hy;
        double lastZ = hz;
        double px = x;
        double py = y;
        double pz = z;
        int sampled = 0;
        for (int i = 0; i < points && count < MAX_CELLS; i++)
        {
            int k = i * 3;
            double dx = history[k] - px;
            double dy = history[k + 1] - py;
            double dz = history[k + 2] - pz;
            // The step count is 32 per block along the largest axis, which is two samples per
            // pixel, so no grid cell is skipped. A 0.5-block segment gives 16 steps. A zero-length
            // segment gives 0 steps and adds nothing.
            int steps = Math.min(128, (int) Math.ceil(Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz))) * 32.0));
            for (int step = 1; step <= steps && count < MAX_CELLS; step++)
            {
                double t = (double) step / steps;
                double gx = BloodPixelScalePolicy.floor(px + dx * t);
                double gy = BloodPixelScalePolicy.floor(py + dy * t);
                double gz = BloodPixelScalePolicy.floor(pz + dz * t);
                // The last-cell check compares with the previous sample, not with the stored
                // cells, so it only drops consecutive repeats.
                if (gx == lastX && gy == lastY && gz == lastZ)
                {
                    continue;
                }
                lastX = gx;
                lastY = gy;
                lastZ = gz;
                // Uses the largest per-axis distance from the head cell, measured in blocks, so
                // headSize is a block distance. Cells skipped here still update lastX, lastY and
                // lastZ.
                if (Math.max(Math.abs(gx - hx), Math.max(Math.abs(gy - hy), Math.abs(gz - hz))) < headSize)
                {
                    continue;
                }
                // sampled counts only cells past the head check. Over every 11 such cells, phases
                // 4 to 6 shift 3 of them by one pixel. The shift goes along z when the segment
                // runs mostly along x, otherwise along x. Seed bit 8 picks the sign, and seed bits
                // 0 to 2 shift where the phases fall.
                int phase = (sampled++ + (seed & 7)) % 11;
                if (phase >= 4 && phase <= 6)
                {
                    double offset = (seed & 8) == 0 ? BloodPixelScalePolicy.BLOCKS_PER_PIXEL : -BloodPixelScalePolicy.BLOCKS_PER_PIXEL;
                    if (Math.abs(dx) > Math.abs(dz))
                    {
                        gz += offset;
                    }
                    else
                    {
                        gx += offset;
                    }
                }
                appendConnected(gx, gy, gz);
            }
            // The next segment starts from this history point, so the segments join end to end.
            px = history[k];
            py = history[k + 1];
            pz = history[k + 2];
        }
    }

    private void appendConnected(double x, double y, double z)
    {
        if (count > 0)
        {
            int last = (count - 1) * 3;
            double px = cells[last];
            double py = cells[last + 1];
            double pz = cells[last + 2];
            // Steps at most one pixel per axis toward the target, adding each intermediate cell.
            // For example, from (0,0,0) to (3/16,1/16,0) it adds (1/16,1/16,0) and (2/16,1/16,0)
            // before the target itself. The MAX_CELLS test can stop the fill before the target is
            // reached.
            while (count < MAX_CELLS && Math.max(Math.abs(x - px), Math.max(Math.abs(y - py), Math.abs(z - pz))) > BloodPixelScalePolicy.BLOCKS_PER_PIXEL)
            {
                px += Math.signum(x - px) * Math.min(Math.abs(x - px), BloodPixelScalePolicy.BLOCKS_PER_PIXEL);
                py += Math.signum(y - py) * Math.min(Math.abs(y - py), BloodPixelScalePolicy.BLOCKS_PER_PIXEL);
                pz += Math.signum(z - pz) * Math.min(Math.abs(z - pz), BloodPixelScalePolicy.BLOCKS_PER_PIXEL);
                add(px, py, pz);
            }
            // Skips the add when the target already equals the last stored cell, for example after
            // a jittered cell lands on it.
            if (px == x && py == y && pz == z)
            {
                return;
            }
        }
        // Guards the add, because the fill loop may already have used the last free slot.
        if (count < MAX_CELLS)
        {
            add(x, y, z);
        }
    }

    private void add(double x, double y, double z)
    {
        // No bounds check here; every caller tests count against MAX_CELLS first.
        int k = count++ * 3;
        cells[k] = x;
        cells[k + 1] = y;
        cells[k + 2] = z;
    }
}
