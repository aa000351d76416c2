precision mediump float;
uniform sampler2D u_Tex;
varying vec2 v_UV;

void main() {
    gl_FragColor = texture2D(u_Tex, v_UV);
}
