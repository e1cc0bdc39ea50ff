#version 330

// The band: four vertices per block face, read from the face's words and its tile.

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

uniform usamplerBuffer BandFaces;
uniform samplerBuffer BandTiles;

out vec3 rel;
out vec3 local;
out vec3 normal;
flat out uvec4 face;
flat out int slot;
flat out int ring;

void main() {
    face = texelFetch(BandFaces, gl_VertexID >> 2);
    int c = gl_VertexID & 3;
    // The corners in the order the shader-pack path's quads take (DhMesh), front faces outward.
    vec2 ab = c == 0 ? vec2(0.0) : c == 1 ? vec2(0.0, 1.0) : c == 2 ? vec2(1.0) : vec2(1.0, 0.0);
    slot = int(face.x >> 18u);
    vec4 tile = texelFetch(BandTiles, slot);
    ring = int(tile.w);
    float s = tile.z;
    int dir = int((face.x >> 12u) & 7u);
    float x = float(face.x & 63u) * s, z = float((face.x >> 6u) & 63u) * s;
    float y = float(int(face.y & 4095u) - 64);
    float w = float((face.y >> 12u) & 511u) * s, h = float(face.y >> 21u);
    vec3 p;
    if (dir == 0) { p = vec3(x + ab.x * w, y, z + ab.y * h * s); normal = vec3(0.0, 1.0, 0.0); }
    else if (dir == 1) { p = vec3(x + ab.y * w, y, z + ab.x * h * s); normal = vec3(0.0, -1.0, 0.0); }
    else if (dir == 2) { p = vec3(x + ab.x * w, y + ab.y * h, z); normal = vec3(0.0, 0.0, -1.0); }
    else if (dir == 3) { p = vec3(x + ab.y * w, y + ab.x * h, z + s); normal = vec3(0.0, 0.0, 1.0); }
    else if (dir == 4) { p = vec3(x, y + ab.x * h, z + ab.y * w); normal = vec3(-1.0, 0.0, 0.0); }
    else { p = vec3(x + s, y + ab.y * h, z + ab.x * w); normal = vec3(1.0, 0.0, 0.0); }
    local = vec3(p.x / s, p.y, p.z / s);
    rel = vec3(tile.x + p.x, p.y - Sizes.w, tile.y + p.z);
    gl_Position = ProjMat * ModelViewMat * vec4(rel, 1.0);
}
