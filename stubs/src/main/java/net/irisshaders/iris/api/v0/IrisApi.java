package net.irisshaders.iris.api.v0;

/** Stand-in for Iris: only what this mod calls, written from its callers. */
public interface IrisApi {
}
