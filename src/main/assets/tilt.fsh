// Takes each pixel of the upright image from the tilted source, as
// CoordinateUtil.getSourcePositionForTilt does on the CPU.
precision highp float;
uniform sampler2D u_Tex;
uniform mat3 u_Tilt;
varying vec2 v_UV;
const float PI = 3.14159265358979;

void main() {
    float lat = PI * v_UV.y - PI / 2.0;
    float lon = 2.0 * PI * v_UV.x;
    vec3 p = vec3(cos(lat) * cos(lon), sin(lat), cos(lat) * sin(lon));
    vec3 p2 = u_Tilt * p;
    float lat2 = asin(clamp(p2.y, -1.0, 1.0));
    float lon2 = atan(p2.z, p2.x);
    // no GL_REPEAT on textures whose size is not a power of two
    float s = fract(lon2 / (2.0 * PI));
    float t = 0.5 - lat2 / PI;
    gl_FragColor = texture2D(u_Tex, vec2(s, t));
}
