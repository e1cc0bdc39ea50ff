package net.cyrivio.farview;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.LoggerFactory;

/**
 * A world's block-state and biome names, in their own numbers: position n of each
 * list is name n. Each list keeps a running hash of its names, so the first so many
 * names of both lists fold into one fingerprint. The names are kept in a file, one
 * per line, and read back on the next launch.
 */
class StreamPalette {
    private final Path file;
    private final List<String> states = new ArrayList<>();
    private final List<String> biomes = new ArrayList<>();
    /**
     * Each hash list starts with 0, so hashes.get(n) is the hash of the first n names and the list
     * is always one longer than its names.
     */
    private final List<Long> stateHashes = new ArrayList<>(List.of(0L));
    private final List<Long> biomeHashes = new ArrayList<>(List.of(0L));
    private BufferedWriter out;

    /**
     * Names are read in the constructor, so named() runs for each of them before a subclass's
     * constructor body.
     */
    StreamPalette(Path file) {
        this.file = file;
        if (Files.isRegularFile(file))
            try {
                for (String line : Files.readAllLines(file, StandardCharsets.UTF_8))
                    if (line.startsWith("s ")) add(states, stateHashes, line.substring(2));
                    else if (line.startsWith("b ")) add(biomes, biomeHashes, line.substring(2));
            } catch (IOException e) {
                LoggerFactory.getLogger("sprezfarview").warn("Far view: couldn't read {}", file, e);
            }
    }

    void add(List<String> list, List<Long> hashes, String name) {
        long h = hashes.get(hashes.size() - 1);
        // Each step folds the previous hash with the name's hash and length, so the result depends
        // on every earlier name and on their order.
        h = (h ^ name.hashCode()) * 0x100000001b3L + name.length();
        list.add(name);
        hashes.add(h);
        // The name's number is its position, the index it was just added at.
        named(list == states, list.size() - 1, name);
    }

    /** Called for each name added, with its number. */
    void named(boolean state, int i, String name) {}

    synchronized int stateCount() {
        return states.size();
    }

    synchronized int biomeCount() {
        return biomes.size();
    }

    /**
     * The fingerprint of the first {@code states} state names and the first
     * {@code biomes} biome names; 0 for counts out of range.
     */
    synchronized long hash(int states, int biomes) {
        if (states > this.states.size() || biomes > this.biomes.size() || states < 0 || biomes < 0) return 0;
        // Example: with no names on either side this is 0 * 31 + 0 = 0.
        return stateHashes.get(states) * 31 + biomeHashes.get(biomes);
    }

    synchronized long hash() {
        return hash(states.size(), biomes.size());
    }

    synchronized List<String> states(int from, int to) {
        // The result is a copy, so the caller can use it outside the lock while names keep being
        // added.
        return new ArrayList<>(states.subList(from, to));
    }

    synchronized List<String> biomes(int from, int to) {
        return new ArrayList<>(biomes.subList(from, to));
    }

    /**
     * Adds names that start at position {@code from}: names already held are
     * skipped, and names that would leave a gap are dropped. Remembered for the
     * next launch.
     */
    synchronized void extend(boolean state, int from, List<String> names) {
        List<String> list = state ? states : biomes;
        // A start before the end overlaps names already held; a start past the end would leave
        // numbers with no name.
        if (from != list.size()) {
            if (from > list.size()) return;
            // Example: 5 held, from 3, 4 names: the first 2 are skipped and 2 are added as numbers
            // 5 and 6. Math.min covers a batch that is held entirely.
            names = names.subList(Math.min(names.size(), list.size() - from), names.size());
        }
        for (String n : names) {
            add(list, state ? stateHashes : biomeHashes, n);
            write(state, n);
        }
    }

    /** Forgets everything: the file too. */
    synchronized void clear() {
        states.clear();
        biomes.clear();
        // The leading 0 stays, so the hash lists stay one longer than the emptied name lists.
        stateHashes.subList(1, stateHashes.size()).clear();
        biomeHashes.subList(1, biomeHashes.size()).clear();
        cleared();
        try {
            // The writer is closed before the file is deleted; the next write() reopens it and
            // creates the file again.
            if (out != null) {
                out.close();
                out = null;
            }
            Files.deleteIfExists(file);
        } catch (IOException e) {
            LoggerFactory.getLogger("sprezfarview").warn("Far view: couldn't empty {}", file, e);
        }
    }

    /** Called when the names are cleared, for caches of their numbers. */
    void cleared() {}

    /**
     * Returns a name's number, adding and remembering the name if it's new.
     */
    synchronized int number(boolean state, String name, Map<String, Integer> numbers) {
        Integer n = numbers.get(name);
        // Only names missing from the caller's cache get a number. Given the same map each time, a
        // name is numbered once.
        if (n == null) {
            List<String> list = state ? states : biomes;
            n = list.size();
            add(list, state ? stateHashes : biomeHashes, name);
            numbers.put(name, n);
            write(state, name);
        }
        return n;
    }

    private void write(boolean state, String name) {
        try {
            if (out == null) {
                Files.createDirectories(file.getParent());
                // APPEND keeps the names read at startup, so numbers stay the same across
                // launches.
                out = Files.newBufferedWriter(file, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            out.write(state ? "s " : "b ");
            out.write(name);
            out.write('\n');
            // Each name is flushed as soon as it is numbered, so numbers already handed out
            // survive a crash.
            out.flush();
        } catch (IOException e) {
            LoggerFactory.getLogger("sprezfarview").warn("Far view: couldn't keep a name in {}", file, e);
        }
    }

    synchronized void close() {
        try {
            if (out != null) {
                out.close();
                out = null;
            }
        } catch (IOException ignored) {}
    }

    /**
     * A palette that hands out numbers for block states and biome ids, caching
     * them by name and by state.
     */
    static final class Numbering extends StreamPalette {
        private Map<String, Integer> stateNumbers, biomeNumbers;
        private Map<BlockState, Integer> byState;

        Numbering(Path file) {
            super(file);
        }

        private void init() {
            if (stateNumbers == null) {
                stateNumbers = new HashMap<>();
                biomeNumbers = new HashMap<>();
                byState = new HashMap<>();
            }
        }

        @Override
        void named(boolean state, int i, String name) {
            // Fields are still null when named() runs from the superclass constructor, so the maps
            // are made here on first use.
            init();
            (state ? stateNumbers : biomeNumbers).putIfAbsent(name, i);
        }

        @Override
        void cleared() {
            // These are rebuilt by init() on next use, empty to match the cleared lists.
            stateNumbers = null;
            biomeNumbers = null;
            byState = null;
        }

        synchronized int state(BlockState s) {
            init();
            // A null state is numbered as air.
            if (s == null) s = Blocks.AIR.defaultBlockState();
            Integer n = byState.get(s);
            if (n == null) {
                // The serialized state is the stored name, so parse() can turn it back into a
                // state.
                n = number(true, BlockStateParser.serialize(s), stateNumbers);
                byState.put(s, n);
            }
            return n;
        }

        synchronized int biome(String id) {
            init();
            return number(false, id, biomeNumbers);
        }
    }

    /**
     * Rebuilds a state from its serialized form; air if it can't be parsed.
     */
    static BlockState parse(String name) {
        try {
            // The false argument refuses block entity data in the name.
            return BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK, name, false).blockState();
        } catch (Exception e) {
            return Blocks.AIR.defaultBlockState();
        }
    }
}
