package com.mojang.serialization;

/** Stand-in for DataFixerUpper: only what this mod calls, written from its callers. */
public interface Codec {
}
