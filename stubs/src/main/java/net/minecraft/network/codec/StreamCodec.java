// Stand-in for Minecraft's stream codec, which can't be had here.
package net.minecraft.network.codec;

import java.util.function.Function;

public interface StreamCodec<B, V> {
    V decode(B buf);

    void encode(B buf, V value);

    static <B, C, T1> StreamCodec<B, C> composite(StreamCodec<? super B, T1> codec, Function<C, T1> getter,
                                                  Function<T1, C> factory) {
        return new StreamCodec<>() {
            @Override
            public C decode(B buf) {
                return factory.apply(codec.decode(buf));
            }

            @Override
            public void encode(B buf, C value) {
                codec.encode(buf, getter.apply(value));
            }
        };
    }
}
