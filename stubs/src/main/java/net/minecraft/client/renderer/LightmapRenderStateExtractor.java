// Stand-in for Minecraft's lightmap extraction, which can't be had here: the game runs it once a
// tick and takes the brightness from the gamma option.
package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.LightmapRenderState;

import standin.game.Mixins;

public class LightmapRenderStateExtractor {
    public void extract(LightmapRenderState state, float partialTick) {
        Mixins.head(this, "extract", state, partialTick);
        state.brightness = Minecraft.getInstance().options.gamma().get().floatValue();
    }
}
