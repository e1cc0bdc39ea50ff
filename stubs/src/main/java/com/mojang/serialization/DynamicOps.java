package com.mojang.serialization;

import java.util.Map;
import java.util.stream.LongStream;
import java.util.stream.Stream;

/** Stand-in for DataFixerUpper: only what this mod calls, written from its callers. */
public interface DynamicOps<T> {
    T empty();

    T createString(String value);

    DataResult<String> getStringValue(T input);

    T createNumeric(Number value);

    DataResult<Number> getNumberValue(T input);

    T createList(Stream<T> values);

    DataResult<Stream<T>> getStream(T input);

    T createLongList(LongStream values);

    DataResult<LongStream> getLongStream(T input);

    T createMap(Map<String, T> values);

    /**
     * This stub's getMap returns a Map with string keys, whereas the real DataFixerUpper getMap
     * returns a MapLike keyed by T.
     */
    DataResult<Map<String, T>> getMap(T input);

    /** One field of a map. */
    default DataResult<T> get(T input, String key) {
        return getMap(input).flatMap(m -> m.containsKey(key) ? DataResult.success(m.get(key))
                : DataResult.error(() -> "No key " + key + " in " + input));
    }
}
