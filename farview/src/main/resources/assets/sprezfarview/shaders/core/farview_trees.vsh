#version 330

// Far trees as boxes: per tree a trunk and up to three crown tiers (five faces each), or one crown box
// for the farther tiles; a box a tree does not have collapses to a point.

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

uniform samplerBuffer FarTreeGeometry;
uniform samplerBuffer FarTreeColors;
uniform samplerBuffer FarTreeTiles;

out vec3 rel;
out vec3 color;
out vec3 normal;

void main() {
    int quad = gl_VertexID >> 2, c = gl_VertexID & 3, perSlot = 2048 * 20;
    int slot = quad / perSlot, local = quad - slot * perSlot;
    vec4 tile = texelFetch(FarTreeTiles, slot);
    int per = max(int(tile.z), 1), tree = slot * 2048 + local / per, part = local % per;
    vec4 g0 = texelFetch(FarTreeGeometry, 2 * tree), g1 = texelFetch(FarTreeGeometry, 2 * tree + 1);
    float h = g0.w, base = g1.x, r = max(g1.y, 0.5), crown = max(h - base, 1.0);
    int form = int(g1.z) & 7, box = part / 5, side = part % 5;
    bool stem = g1.z >= 8.0 || form == 2, wood = stem || (per >= 20 && box == 0);
    // The box: half width, bottom and top above the tree's foot.
    vec3 b = vec3(0.0);
    if (per < 20) b = stem ? (h > 6.0 ? vec3(0.5, -2.0, h) : vec3(0.0))
            : vec3(form == 1 ? 0.7 * r : r, form == 3 ? h - max(1.5, 0.2 * h) : base, h);
    else if (box == 0) b = vec3(h > 18.0 ? 1.0 : 0.5, -2.0, stem || form == 3 ? h : base + 0.3 * crown);
    else if (!stem && form == 1) b = box == 1 ? vec3(r, base, base + 0.45 * crown)
            : box == 2 ? vec3(0.65 * r, base + 0.35 * crown, base + 0.75 * crown) : vec3(0.3 * r + 0.5, base + 0.65 * crown, h);
    else if (!stem && form == 3) b = box == 1 ? vec3(r, h - max(1.5, 0.15 * h), h) : vec3(0.0);
    else if (!stem) b = box == 1 ? vec3(r, base, base + 0.7 * crown) : box == 2 ? vec3(0.65 * r, base + 0.5 * crown, h) : vec3(0.0);
    vec2 ab = vec2(c == 1 || c == 2, c >= 2);
    float along = mix(-b.x, b.x, ab.x), up = mix(b.y, b.z, ab.y);
    vec3 p;
    if (side == 4) { p = vec3(along, b.z, mix(-b.x, b.x, ab.y)); normal = vec3(0.0, 1.0, 0.0); }
    else if (side < 2) { p = vec3(along, up, side == 0 ? -b.x : b.x); normal = vec3(0.0, 0.0, side == 0 ? -1.0 : 1.0); }
    else { p = vec3(side == 2 ? -b.x : b.x, up, along); normal = vec3(side == 2 ? -1.0 : 1.0, 0.0, 0.0); }
    color = texelFetch(FarTreeColors, 2 * tree + (wood ? 1 : 0)).rgb;
    rel = vec3(tile.x + g0.x + p.x, g0.y + p.y - Sizes.w, tile.y + g0.z + p.z);
    gl_Position = ProjMat * ModelViewMat * vec4(rel, 1.0);
}
