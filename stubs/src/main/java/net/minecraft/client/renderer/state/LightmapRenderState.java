// Stand-in for Minecraft's lightmap state, which can't be had here.
package net.minecraft.client.renderer.state;

public class LightmapRenderState {
    public float brightness;
}
