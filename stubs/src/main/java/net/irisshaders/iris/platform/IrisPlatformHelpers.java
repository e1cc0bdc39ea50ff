package net.irisshaders.iris.platform;

/** Stand-in for Iris: only what this mod calls, written from its callers. */
public class IrisPlatformHelpers {
}
