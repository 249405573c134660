// Stand-in for the Mixin engine that Fabric Loader runs, which can't be had here: for each class
// a mod's mixin config lists, each @Inject at HEAD runs at the start of that method of the @Mixin
// target, where the stand-in game calls head(). The handler runs on an instance of the mixin class.
package standin.game;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class Mixins {
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final Map<String, List<Handler>> HEAD = new ConcurrentHashMap<>();

    private Mixins() {}

    public static void apply(JsonObject config, ClassLoader loader) throws IOException, ReflectiveOperationException {
        String pkg = config.get("package").getAsString();
        for (String side : new String[]{"mixins", "client"}) {
            if (!config.has(side)) continue;
            for (JsonElement entry : config.getAsJsonArray(side)) {
                Class<?> mixin = Class.forName(pkg + "." + entry.getAsString(), true, loader);
                Object instance = mixin.getDeclaredConstructor().newInstance();
                List<String> targets = targets(mixin, loader);
                for (Method method : mixin.getDeclaredMethods()) {
                    Inject inject = method.getAnnotation(Inject.class);
                    if (inject == null || !Arrays.stream(inject.at()).allMatch(at -> at.value().equals("HEAD"))) continue;
                    method.setAccessible(true);
                    for (String target : targets) {
                        for (String name : inject.method()) {
                            HEAD.computeIfAbsent(target + "." + name, k -> new ArrayList<>()).add(new Handler(instance, method));
                        }
                    }
                }
            }
        }
    }

    /** Called first thing in a target method, with that method's arguments. */
    public static void head(Object target, String method, Object... args) {
        for (Handler handler : HEAD.getOrDefault(target.getClass().getName() + "." + method, List.of())) {
            Object[] withInfo = Arrays.copyOf(args, args.length + 1);
            withInfo[args.length] = new CallbackInfo(method, false);
            try {
                handler.method().invoke(handler.mixin(), withInfo);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Mixin " + handler.method() + " failed", e);
            }
        }
    }

    /** @Mixin is kept only in the class file, so its value is read from there. */
    private static List<String> targets(Class<?> mixin, ClassLoader loader) throws IOException {
        List<String> targets = new ArrayList<>();
        try (InputStream in = loader.getResourceAsStream(mixin.getName().replace('.', '/') + ".class")) {
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    if (!descriptor.equals(MIXIN)) return null;
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public AnnotationVisitor visitArray(String name) {
                            return name.equals("value") ? this : null;
                        }

                        @Override
                        public void visit(String name, Object value) {
                            if (value instanceof Type type) targets.add(type.getClassName());
                        }
                    };
                }
            }, ClassReader.SKIP_CODE);
        }
        return targets;
    }

    private record Handler(Object mixin, Method method) {
    }
}
