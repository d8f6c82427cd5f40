// Stand-in for DataFixerUpper's Decoder: reads a value (and the unread rest) from some DynamicOps format.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

public interface Decoder<A> {
    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);
}
