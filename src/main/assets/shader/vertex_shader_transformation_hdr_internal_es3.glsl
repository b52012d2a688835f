#version 300 es
// Full-screen quad: position at location 0, texture coordinate at location 1.
layout(location = 0) in vec3 aPosition;
layout(location = 1) in vec2 aTexCoord;
uniform mat4 uTransformationMatrix;
uniform mat4 uTexTransformationMatrix;
out vec2 vTexCoord;
void main() {
    gl_Position = uTransformationMatrix * vec4(aPosition, 1.0);
    vTexCoord = (uTexTransformationMatrix * vec4(aTexCoord, 0.0, 1.0)).xy;
}
