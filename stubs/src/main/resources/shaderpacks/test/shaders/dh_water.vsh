#version 330 core
// Far terrain: each vertex is a position from its mesh's origin (x and z biased by 512, y by 64) and a colour;
// modelOffset moves the mesh to the camera.
layout(location = 0) in uvec4 position;
layout(location = 1) in vec4 color;
uniform vec3 modelOffset;
uniform mat4 modelView;
uniform mat4 projection;
out vec4 tint;
out vec3 relative;

void main() {
    relative = vec3(position.xyz) + modelOffset;
    tint = color;
    gl_Position = projection * modelView * vec4(relative, 1.0);
}
