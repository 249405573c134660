/*
 * Runs at the start of each lightmap state extraction. While AntiFullbrightFlag.enabled is set, it
 * lowers the client's gamma (brightness) option to 1.0 whenever it is above that, so the
 * extraction that follows never sees a higher value.
 */
package moe.telvetix.alicemagic.mixin;

import moe.telvetix.alicemagic.common.api.AntiFullbrightFlag;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.renderer.LightmapRenderStateExtractor;
import net.minecraft.client.renderer.state.LightmapRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LightmapRenderStateExtractor.class)
public class AntiFullbrightMixin {

    @Inject(method = "extract", at = @At("HEAD"))
    private void aliceMagic$clampGamma(LightmapRenderState state, float partialTick, CallbackInfo ci) {
        if (!AntiFullbrightFlag.enabled) return;

        Minecraft mc = Minecraft.getInstance();
        // Options can be null before the client has finished starting.
        if (mc.options == null) return;

        OptionInstance<Double> gamma = mc.options.gamma();
        if (gamma.get() > 1.0) {
            // Writes the option held by the client, not a per-frame copy.
            gamma.set(1.0);
        }
    }
}
