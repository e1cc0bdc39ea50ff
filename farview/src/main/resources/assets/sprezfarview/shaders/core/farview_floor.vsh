#version 330

// The close floor: one quad over the chunk mask, at the finest level's ground under its corners,
// showing where the game draws no chunk.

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

out vec3 rel;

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
    int T = int(Sizes.z);
    vec2 p = Mask.xy + vec2(gl_VertexID == 1 || gl_VertexID == 2, gl_VertexID >= 2) * Mask.z * 16.0;
    ivec2 g = clamp(ivec2(floor((p - Levels[0].xy) / Levels[0].z + 0.5)), ivec2(0), ivec2(8 * T - 1));
    float y = ready(0, g / T) ? texelFetch(FarHeight, texelOf(0, g)).r - Sizes.w : -2.0;
    rel = vec3(p.x, y, p.y);
    gl_Position = ProjMat * ModelViewMat * vec4(rel, 1.0);
}
