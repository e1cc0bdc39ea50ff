#version 330

// The close floor's colour: the finest level's ground at each point, where that is ready.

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

uniform samplerBuffer FarCrown;
uniform samplerBuffer FarGround;
uniform samplerBuffer FarCanopy;
uniform usamplerBuffer FarSample;

in vec3 rel;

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
uniform samplerBuffer FarSprites;
uniform sampler2D Sampler0;

// A sprite's mean colour: the atlas at the sprite's centre, four mip levels down.
vec3 spriteColor(uint sprite) {
    vec4 r = texelFetch(FarSprites, int(sprite));
    return textureLod(Sampler0, (r.xy + r.zw) * 0.5, 4.0).rgb;
}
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
    ivec2 g = ivec2(floor((rel.xz - Levels[0].xy) / Levels[0].z + 0.5));
    if (gameDraws(rel.xz) || any(lessThan(g, ivec2(0))) || any(greaterThanEqual(g, ivec2(8 * T))) || !ready(0, g / T)) discard;
    int k = texelOf(0, g);
    uint info = texelFetch(FarSample, k).r;
    vec4 canopy = texelFetch(FarCanopy, k);
    vec3 color = spriteColor(info & 0xFFFFu) * texelFetch(FarGround, k).rgb;
    if ((info & 0x1000000u) != 0u) color = canopy.rgb;
    else if (texelFetch(FarCrown, k).r > 0.0) color = mix(color, canopy.rgb, min(1.0, canopy.a * 1.4));
    fragColor = vec4(mix(lit(color, vec3(0.0, 1.0, 0.0)), FogColor.rgb, fogAt(rel)), 1.0);
}
