// Sphere seen from the sight. flip_vertical flips the texture's v for the post thumbnail capture.
uniform mat4 u_MMatrix;
uniform mat4 u_PMatrix;
uniform bool flip_vertical;
attribute vec4 a_Position;
attribute vec2 a_UV;
varying vec2 v_UV;

void main() {
    gl_Position = u_PMatrix * u_MMatrix * a_Position;
    v_UV = flip_vertical ? vec2(a_UV.x, 1.0 - a_UV.y) : a_UV;
}
