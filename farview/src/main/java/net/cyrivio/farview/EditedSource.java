package net.cyrivio.farview;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.cyrivio.farview.api.FarColumns;
import net.cyrivio.farview.api.FarSource;

/** The world as the far view reads it: the generated land with the player's edits laid over it. */
final class EditedSource implements FarSource {
	final FarSource inner;
	final Edits edits;

	EditedSource(FarSource inner, Edits edits) {
		this.inner = inner;
		this.edits = edits;
		// Read once: state() sends every id below this count to the inner source and every id from
		// it upward to an edited block's state.
		this.innerStates = inner.stateCount();
	}

	/** The player's edits, chunk by chunk. */
	interface Edits {
		boolean isEmpty();

		/**
		 * Returns null for a chunk with no edit, and every caller skips such chunks.
		 */
		EditedColumns.Edit get(int cx, int cz);

		/** The next changed chunk's key (a packed ChunkPos), or null when none is queued. */
		Long changed();
	}

	/** The widest stride edits are laid over; wider strides keep the base. */
	static final int WIDEST = 16;

	/** How many states the inner source has; edited block states get ids after these ones. */
	private final int innerStates;
	/** The id a state of an edited block gets. */
	int id(BlockState s) { return innerStates + Block.getId(s); }

	/**
	 * True for leaves and logs alike; callers that want a trunk also test !leaves.
	 */
	boolean tree(int id) {
		BlockState s = state(id);
		return s != null && (s.is(BlockTags.LEAVES) || s.is(BlockTags.LOGS));
	}

	/**
	 * Several calls can fill this cache at once, hence the concurrent map; each id is worked out
	 * only once.
	 */
	private final ConcurrentHashMap<Integer, Boolean> solid = new ConcurrentHashMap<>();

	/** Whether a state has a collision shape, worked out once per id. */
	boolean solid(int id) {
		return solid.computeIfAbsent(id, k -> {
			BlockState s = state(k);
			return s != null && !s.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).isEmpty();
		});
	}

	private final ConcurrentHashMap<Integer, Boolean> natural = new ConcurrentHashMap<>();

	/** Whether a state counts as natural, worked out once per id; unknown ids count as natural. */
	boolean natural(int id) {
		return natural.computeIfAbsent(id, k -> { BlockState s = state(k); return s == null || EditedColumns.natural(s); });
	}

	private boolean leaves(int id) {
		BlockState s = state(id);
		return s != null && s.is(BlockTags.LEAVES);
	}

	@Override
	public FarColumns lod(int x0, int z0, int n, int stride) {
		FarColumns base = inner.lod(x0, z0, n, stride);
		if (stride > WIDEST || edits.isEmpty()) return base;
		// Only chunks with edits change anything: one scan finds them.
		int span = n * stride;
		boolean any = false;
		// Chunk indices come from an arithmetic shift, which floors toward minus infinity, so -1
		// >> 4 is -1. Example: x0 = 20, n = 8, stride = 4 spans x 20..51, which is chunks 1 to 3.
		for (int cz = z0 >> 4; cz <= (z0 + span - 1) >> 4 && !any; cz++)
			for (int cx = x0 >> 4; cx <= (x0 + span - 1) >> 4 && !any; cx++)
				any = edits.get(cx, cz) != null;
		if (!any) return base;
		// Stride 1 needs whole columns with their runs; wider strides only merge surfaces.
		return stride == 1 ? blocks(base, x0, z0, n) : wide(base, x0, z0, n, stride);
	}

	/* Full-detail blocks: every column in an edited chunk takes the edit's column and runs, keeping the
	 * base's biome; the edit's runs are appended after the base's. */
	private FarColumns blocks(FarColumns base, int x0, int z0, int n) {
		// Each column is 16 ints: field 8 is the biome, and fields 14 and 15 are the start and
		// count of its runs, each run being three ints y0, y1, state.
		int w = FarColumns.INTS;
		int[] c = base.columns().clone();
		int[] runs = base.runs();
		int count = runs.length / 3;
		int[] extra = new int[0];
		int extraCount = 0;
		for (int j = 0; j < n; j++)
			for (int i = 0; i < n; i++) {
				int x = x0 + i, z = z0 + j;
				EditedColumns.Edit e = edits.get(x >> 4, z >> 4);
				if (e == null) continue;
				// The column's index among the chunk's 256, z-major. Example: x = 35, z = 18 gives
				// (2 << 4 | 3) * 16 = 560.
				int eo = (((z & 15) << 4) | (x & 15)) * w, o = (j * n + i) * w;
				int biome = c[o + FarColumns.BIOME];
				System.arraycopy(e.columns(), eo, c, o, w);
				c[o + FarColumns.BIOME] = biome;
				int from = e.columns()[eo + FarColumns.RUNS_FROM];
				int many = e.columns()[eo + FarColumns.RUNS];
				// Grows to at least twice its length plus 96 ints, so appending stays amortised
				// linear.
				if (extra.length < 3 * (extraCount + many))
					extra = Arrays.copyOf(extra, Math.max(3 * (extraCount + many), extra.length * 2 + 96));
				System.arraycopy(e.runs(), 3 * from, extra, 3 * extraCount, 3 * many);
				// The edit's run start indexes the edit's own run array, so it is moved past the
				// base's runs into the appended block.
				c[o + FarColumns.RUNS_FROM] = count + extraCount;
				c[o + FarColumns.RUNS] = many;
				extraCount += many;
			}
		int[] all = Arrays.copyOf(runs, runs.length + 3 * extraCount);
		System.arraycopy(extra, 0, all, runs.length, 3 * extraCount);
		return new FarColumns(c, all);
	}

	/* Wider blocks: where edits touch a far block, its surface rises to the highest solid ground any edited
	 * column holds, and an edited middle column lends its own surface, its trunk and the edited leaves. */

	private FarColumns wide(FarColumns base, int x0, int z0, int n, int stride) {
		int w = FarColumns.INTS;
		int[] c = base.columns().clone(); // the base's runs stay as they are

		for (int j = 0; j < n; j++) for (int i = 0; i < n; i++) {
			int fz = z0 + j * stride, fx = x0 + i * stride, o = (j * n + i) * w;
			// Example: stride 8 at fx = 32 puts the middle column at x = 36.
			int mx = fx + stride / 2, mz = fz + stride / 2; // the middle column
			// Most far blocks touch no edited chunk and keep the base.
			boolean near = false;
			for (int cz = fz >> 4; cz <= (fz + stride - 1) >> 4 && !near; cz++)
				for (int cx = fx >> 4; cx <= (fx + stride - 1) >> 4 && !near; cx++)
					near = edits.get(cx, cz) != null;
			if (!near) continue;

			EditedColumns.Edit middle = edits.get(mx >> 4, mz >> 4);
			// The highest ground any edited column holds; leaves are tracked apart, and trunks don't count as ground.
			boolean seen = false;    // whether any column is edited
			int buildTop = Integer.MIN_VALUE, topState = -1, underState = -1, depth = 0, rockState = -1;
			int leafBottom = Integer.MAX_VALUE, leafTop = Integer.MIN_VALUE, foliage = -1;
			for (int z = fz; z < fz + stride; z++)
				for (int x = fx; x < fx + stride; x++) {
					EditedColumns.Edit e = edits.get(x >> 4, z >> 4);
					if (e == null) continue;
					seen = true;
					int[] ec = e.columns();
					int[] er = e.runs();
					int eo = (((z & 15) << 4) | (x & 15)) * w;
					// The edit's recorded top in field 0 seeds the ground, bringing its top, under
					// and rock states and its depth along.
					if (ec[eo + FarColumns.GROUND] > buildTop) {
						buildTop = ec[eo + FarColumns.GROUND];
						topState = ec[eo + FarColumns.SURFACE]; underState = ec[eo + FarColumns.SOIL];
						depth = ec[eo + FarColumns.SOIL_DEPTH]; rockState = ec[eo + FarColumns.ROCK];
					}
					for (int r = ec[eo + FarColumns.RUNS_FROM]; r < ec[eo + FarColumns.RUNS_FROM] + ec[eo + FarColumns.RUNS]; r++) {
						int y0 = er[3 * r], y1 = er[3 * r + 1], s = er[3 * r + 2];
						if (leaves(s)) { // leaves are kept apart from the ground
							leafBottom = Math.min(leafBottom, y0);
							if (y1 > leafTop) { leafTop = y1; foliage = s; }
						} else if (!tree(s) && solid(s) && y1 > buildTop) { // a trunk is no ground
							// A solid run above the ground becomes the ground itself; a run from
							// 60 to 64 gives depth 3.
							buildTop = y1; topState = s; underState = s; depth = y1 - y0 - 1; rockState = s;
						}
					}
				}
			if (!seen) continue; // the base stays

			if (middle != null) { // an edited middle column lends its surface, and its trunk if it has one
				int eo = (((mz & 15) << 4) | (mx & 15)) * w;
				// the first 8 fields
				// Only fields 0 to 7 come over: fields 14 and 15 have to keep pointing into
				// base.runs(), which is returned as it is.
				System.arraycopy(middle.columns(), eo, c, o, 8);
				// With the leaf top at MIN_VALUE, any edited leaves found above always replace it.
				c[o + FarColumns.CROWN_BOTTOM] = Integer.MIN_VALUE;
				c[o + FarColumns.CROWN_TOP] = Integer.MIN_VALUE;
				c[o + FarColumns.FOLIAGE] = -1;
				c[o + FarColumns.TRUNK] = -1;
				c[o + FarColumns.TRUNK_FOOT] = Integer.MIN_VALUE;
				int[] mc = middle.columns();
				int[] mr = middle.runs();
				// the lowest-listed wood run becomes the trunk: its state and its bottom
				for (int r = mc[eo + FarColumns.RUNS_FROM]; r < mc[eo + FarColumns.RUNS_FROM] + mc[eo + FarColumns.RUNS]; r++) {
					int s = mr[3 * r + 2];
					// The c[o + FarColumns.TRUNK] < 0 test keeps only the first log run in list order.
					if (tree(s) && !leaves(s) && c[o + FarColumns.TRUNK] < 0) {
						c[o + FarColumns.TRUNK] = s;
						c[o + FarColumns.TRUNK_FOOT] = mr[3 * r];
					}
				}
			}
			if (buildTop > c[o + FarColumns.GROUND]) {
				c[o + FarColumns.GROUND] = buildTop; c[o + FarColumns.CAP] = -1; c[o + FarColumns.SURFACE] = topState;
				c[o + FarColumns.SOIL] = underState;
				c[o + FarColumns.SOIL_DEPTH] = depth; c[o + FarColumns.ROCK] = rockState;
				if (c[o + FarColumns.WATER] != Integer.MIN_VALUE && c[o + FarColumns.WATER] <= buildTop) {
					c[o + FarColumns.WATER] = Integer.MIN_VALUE; c[o + FarColumns.ICE] = 0;
				}
			}
			// An edited middle column always takes the edited leaves; otherwise only higher ones replace the base's.
			if (foliage >= 0 && (middle != null || leafTop > c[o + FarColumns.CROWN_TOP]))
				{ c[o + FarColumns.CROWN_BOTTOM] = leafBottom; c[o + FarColumns.CROWN_TOP] = leafTop; c[o + FarColumns.FOLIAGE] = foliage; }
		}
		return new FarColumns(c, base.runs());
	}

	@Override
	public int[] trees(int x0, int z0, int n, int stride) {
		int[] t = inner.trees(x0, z0, n, stride);
		if (edits.isEmpty()) return t;
		// Each tree is 10 ints, starting with x, y, z; a tree in an edited chunk stays only if its trunk does.
		final int k = TREE_INTS;
		int kept = 0;
		int[] out = new int[t.length];
		// Only whole 10-int records are read.
		for (int a = 0; a + k <= t.length; a += k) {
			int x = t[a], y = t[a + 1], z = t[a + 2];
			EditedColumns.Edit e = edits.get(x >> 4, z >> 4);
			if (e == null || trunkAt(e, x, y, z)) { System.arraycopy(t, a, out, kept, k); kept += k; }
		}
		// The inner array itself is returned when no tree was dropped.
		return kept == t.length ? t : Arrays.copyOf(out, kept);
	}

	/**
	 * A trunk counts when a log run in the edited column starts within 3 blocks of the tree's y: a
	 * tree at y 70 matches a run starting anywhere from 67 to 73.
	 */
	private boolean trunkAt(EditedColumns.Edit e, int x, int y, int z) {
		int w = FarColumns.INTS;
		int eo = (((z & 15) << 4) | (x & 15)) * w;
		int[] c = e.columns();
		int[] r = e.runs();
		for (int i = c[eo + FarColumns.RUNS_FROM]; i < c[eo + FarColumns.RUNS_FROM] + c[eo + FarColumns.RUNS]; i++)
			if (Math.abs(r[3 * i] - y) <= 3 && tree(r[3 * i + 2]) && !leaves(r[3 * i + 2])) return true;
		return false;
	}

	/**
	 * Ids from innerStates upward map back to the game's block state ids.
	 */
	@Override public BlockState state(int id) { return id < innerStates ? inner.state(id) : Block.stateById(id - innerStates); }
	/**
	 * Every id that state() can resolve lies below this count.
	 */
	@Override public int stateCount() { return innerStates + Block.BLOCK_STATE_REGISTRY.size(); }
	@Override public Biome biome(int id) { return inner.biome(id); }
	@Override public String describe() { return inner.describe(); }
}
