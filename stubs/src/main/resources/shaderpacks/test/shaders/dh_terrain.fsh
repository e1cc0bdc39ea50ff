#version 330 core
// Nearer than the far view's clip distance, or the game's view (far), the game draws the land itself.
uniform float clipDistance;
uniform float far;
in vec4 tint;
in vec3 relative;
layout(location = 0) out vec4 fragColor;

void main() {
    if (length(relative.xz) < min(clipDistance, far)) discard;
    fragColor = vec4(tint.rgb, 1.0);
}
