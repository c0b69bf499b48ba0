#version 150

uniform sampler2D DiffuseSampler;
uniform float desaturation;
uniform float blurRadius;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    fragColor = vec4(texture(DiffuseSampler, texCoord).rgb, 1.0);
}
