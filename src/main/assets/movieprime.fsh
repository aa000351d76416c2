#extension GL_OES_EGL_image_external : require
// A full-range movie was expanded as if it were limited range: fullRange brings its levels back.
precision mediump float;
uniform samplerExternalOES u_Tex;
uniform bool fullRange;
varying vec2 v_UV;

void main() {
    vec4 color = texture2D(u_Tex, v_UV);
    if (fullRange) {
        color.rgb = color.rgb * (219.0 / 255.0) + 16.0 / 255.0;
    }
    gl_FragColor = color;
}
