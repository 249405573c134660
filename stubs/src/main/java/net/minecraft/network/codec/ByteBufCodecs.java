// Stand-in for Minecraft's basic codecs, which can't be had here.
package net.minecraft.network.codec;

import net.minecraft.network.RegistryFriendlyByteBuf;

public final class ByteBufCodecs {
    /**
     * This passes no length cap, unlike the game's codec, which caps strings at 32767.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, String> STRING_UTF8 = new StreamCodec<>() {
        @Override
        public String decode(RegistryFriendlyByteBuf buf) {
            return buf.readUtf();
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, String value) {
            buf.writeUtf(value);
        }
    };

    private ByteBufCodecs() {}
}
