#version 330

// The far ground: one quad per sample cell of each drawn tile, its corners on the samples.

layout(std140) uniform DynamicTransforms { mat4 ModelViewMat; };
layout(std140) uniform Projection { mat4 ProjMat; };
layout(std140) uniform FarInfo {
    vec4 Levels[8];      // per level: window origin x, z (camera-relative, first sample), spacing
    ivec4 Ready[8];      // per level: ready bits low, high; the window's slot origin x, z
    vec4 Sizes;          // tile size, levels, samples a tile side, camera y
    vec4 Mask;           // chunk mask origin x, z (camera-relative), side in chunks; tree radius
    ivec4 CamBlock;      // camera block x, z
    vec4 CamFrac;        // camera fraction x, z
    vec4 Sun;            // light direction, strength
    ivec4 Rings[7];      // per band ring: window x, z, side, offset in the fade mask
    vec4 RingSizes[7];   // tile blocks, fade start, outer edge
    ivec4 Counts;        // rings, debug tint, sea level
};

uniform samplerBuffer FarHeight;
uniform samplerBuffer FarCrown;
uniform samplerBuffer FarGround;
uniform samplerBuffer FarCanopy;
uniform usamplerBuffer FarSample;
uniform usamplerBuffer FarRock;

out vec3 rel;
out vec3 tint;
out vec4 canopy;
flat out uint info;
flat out uint rock;
flat out int level;

bool ready(int l, ivec2 t) {
    int slot = ((Ready[l].w + t.y) % 8) * 8 + (Ready[l].z + t.x) % 8;
    return ((slot < 32 ? Ready[l].x >> slot : Ready[l].y >> (slot - 32)) & 1) != 0;
}

// The texel of window sample g of level l (tile t), ready or not.
int texelOf(int l, ivec2 g) {
    int T = int(Sizes.z);
    ivec2 t = g / T;
    int slot = ((Ready[l].w + t.y) % 8) * 8 + (Ready[l].z + t.x) % 8;
    return (l * 64 + slot) * T * T + (g.y - t.y * T) * T + g.x - t.x * T;
}

void main() {
    int T = int(Sizes.z), quad = gl_VertexID >> 2, corner = gl_VertexID & 3;
    int tile = quad / (T * T), cell = quad - tile * T * T;
    int l = tile / 64;
    ivec2 own = ivec2(tile % 8, (tile / 8) % 8);
    // The far corners lie on the next tile's first samples; on this tile's last where that is not ready.
    ivec2 g = min(own * T + ivec2(cell % T + int(corner == 1 || corner == 2), cell / T + int(corner >= 2)), ivec2(8 * T - 1));
    if (g / T != own && !ready(l, g / T)) g = min(g, own * T + T - 1);
    int k = texelOf(l, g);
    info = texelFetch(FarSample, k).r;
    rock = texelFetch(FarRock, k).r;
    tint = texelFetch(FarGround, k).rgb;
    canopy = texelFetch(FarCanopy, k);
    // Dry ground rises to its tree crowns.
    float y = texelFetch(FarHeight, k).r + ((info & 0x1000000u) != 0u ? 0.0 : texelFetch(FarCrown, k).r);
    rel = vec3(Levels[l].x + float(g.x) * Levels[l].z, y - Sizes.w, Levels[l].y + float(g.y) * Levels[l].z);
    level = l;
    gl_Position = ProjMat * ModelViewMat * vec4(rel, 1.0);
}
