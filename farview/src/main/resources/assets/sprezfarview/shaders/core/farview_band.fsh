#version 330

// The band's faces: the face's sprite under its tint; water over its floor; faded in as tiles arrive
// and out toward the ring's outer edge.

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
layout(std140) uniform Fog {
    vec4 FogColor;
    float FogEnvironmentalStart;
    float FogEnvironmentalEnd;
    float FogRenderDistanceStart;
    float FogRenderDistanceEnd;
};

uniform usamplerBuffer BandWater;

in vec3 rel;
in vec3 local;
in vec3 normal;
flat in uvec4 face;
flat in int slot;
flat in int ring;

uniform usamplerBuffer FarChunks;
uniform sampler2D Sampler2;

out vec4 fragColor;

int floorDiv(int a, int b) { return a >= 0 ? a / b : -((b - 1 - a) / b); }

// Whether the game draws the chunk under this camera-relative point.
bool gameDraws(vec2 p) {
    ivec2 c = ivec2(floor((p - Mask.xy) / 16.0));
    int side = int(Mask.z);
    return all(greaterThanEqual(c, ivec2(0))) && all(lessThan(c, ivec2(side)))
            && texelFetch(FarChunks, c.y * side + c.x).r != 0u;
}

// Linear fog by distance, and by the distance along the ground for the view's edge.
float fogAt(vec3 p) {
    float env = (length(p) - FogEnvironmentalStart) / max(FogEnvironmentalEnd - FogEnvironmentalStart, 1.0);
    float edge = (max(length(p.xz), abs(p.y)) - FogRenderDistanceStart) / max(FogRenderDistanceEnd - FogRenderDistanceStart, 1.0);
    return clamp(max(env, edge), 0.0, 1.0) * FogColor.a;
}

// Full sky light from the lightmap, dimmed on faces turned from the sun.
vec3 lit(vec3 color, vec3 n) {
    vec3 sky = texture(Sampler2, vec2(0.5, 15.5) / 16.0).rgb;
    return color * sky * (1.0 - Sun.w + Sun.w * max(dot(n, Sun.xyz), 0.0));
}

// A fixed screen noise for dithered fades.
float dither() { return fract(sin(dot(gl_FragCoord.xy, vec2(12.9898, 78.233))) * 43758.5453); }
uniform usamplerBuffer FarBandMask;

// How far ring r's tile under this point has faded in (0 to 1); 0 outside its window.
float ringFade(int r, vec2 p) {
    int tb = int(RingSizes[r].x), side = Rings[r].z;
    ivec2 q = ivec2(floorDiv(CamBlock.x, tb), floorDiv(CamBlock.y, tb));
    ivec2 t = q + ivec2(floor((vec2(CamBlock.xy - q * tb) + CamFrac.xy + p) / float(tb)));
    ivec2 a = t - Rings[r].xy;
    if (any(lessThan(a, ivec2(0))) || any(greaterThanEqual(a, ivec2(side)))) return 0.0;
    ivec2 m = t - ivec2(floorDiv(t.x, side), floorDiv(t.y, side)) * side;
    return float(texelFetch(FarBandMask, Rings[r].w + m.y * side + m.x).r) / 255.0;
}

// Whether a band ring inside its fade start holds this point, wholly faded in.
bool bandHolds(vec2 p, int below) {
    float d = length(p);
    for (int r = 0; r < min(below, 7); r++)
        if (d < RingSizes[r].y && ringFade(r, p) >= 1.0) return true;
    return false;
}
uniform samplerBuffer FarSprites;
uniform sampler2D Sampler0;

// A sprite's mean colour: the atlas at the sprite's centre, four mip levels down.
vec3 spriteColor(uint sprite) {
    vec4 r = texelFetch(FarSprites, int(sprite));
    return textureLod(Sampler0, (r.xy + r.zw) * 0.5, 4.0).rgb;
}

void main() {
    float d = length(rel.xz);
    float fade = float(texelFetch(FarBandMask, Rings[ring].w + slot).r) / 255.0;
    fade *= 1.0 - clamp((d - RingSizes[ring].y) / max(RingSizes[ring].z - RingSizes[ring].y, 1.0), 0.0, 1.0);
    if (gameDraws(rel.xz) || dither() >= fade || bandHolds(rel.xz, ring)) discard;
    vec3 tint = vec3(uvec3(face.w >> 16u, face.w >> 8u, face.w) & 255u) / 255.0;
    vec3 color = spriteColor(face.z & 0xFFFFu) * tint;
    if ((face.x & (1u << 15u)) != 0u) {
        // Water: its colour over the floor's, the deeper the less floor.
        ivec2 cell = clamp(ivec2(floor(local.xz)), ivec2(0), ivec2(63));
        uint under = texelFetch(BandWater, slot * 4096 + cell.y * 64 + cell.x).r;
        vec3 floorColor = vec3((under >> 11u) & 31u, (under >> 5u) & 63u, under & 31u) / vec3(31.0, 63.0, 31.0);
        color = mix(floorColor, tint, clamp(float((under >> 16u) & 255u) / 8.0, 0.4, 1.0));
    }
    fragColor = vec4(mix(lit(color, normal), FogColor.rgb, fogAt(rel)), 1.0);
}
