/*
 * Decoding yields the bare value and encoding takes no prefix, unlike DataFixerUpper, which
 * decodes to a value-and-leftover pair.
 */
package com.mojang.serialization;

import java.util.function.Function;

/** Stand-in for DataFixerUpper: only what this mod calls, written from its callers. */
public interface Codec<A> {
    <T> DataResult<A> decode(DynamicOps<T> ops, T input);

    <T> DataResult<T> encode(A value, DynamicOps<T> ops);

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops, input);
    }

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
        return encode(value, ops);
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<S> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).map(to);
            }

            @Override
            public <T> DataResult<T> encode(S value, DynamicOps<T> ops) {
                return self.encode(from.apply(value), ops);
            }
        };
    }

    Codec<String> STRING = new Codec<>() {
        @Override
        public <T> DataResult<String> decode(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input);
        }

        @Override
        public <T> DataResult<T> encode(String value, DynamicOps<T> ops) {
            return DataResult.success(ops.createString(value));
        }
    };
}
