// Loader stand-in of this project's host: applies the mod's mixins at class-load time with the real Mixin
// library, as the platform loader does in the game. This file: the Java agent's entry point (premain).
package chimagehost.agent;

import java.lang.instrument.Instrumentation;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class HostMixinAgent {

    /** The mod's mixin configuration, as the platform loader reads it from the mod's jar. */
    static final String CONFIG = "chimage.mixins.json";

    private HostMixinAgent() {
    }

    public static void premain(String args, Instrumentation inst) {
        // Choose this host's service directly (the library's own services need LaunchWrapper or ModLauncher).
        if (System.getProperty("mixin.service") == null) {
            System.setProperty("mixin.service", HostMixinService.class.getName());
        }
        // Classes that Mixin generates have no class file: the agent defines them into the class loader of the
        // class that uses them, through ClassLoader.defineClass, which java.base must open to the agent.
        inst.redefineModule(ClassLoader.class.getModule(), Set.of(), Map.of(),
                Map.of("java.lang", Set.of(HostMixinAgent.class.getModule())), Set.of(), Map.of());

        MixinBootstrap.init();
        if (!(MixinService.getService() instanceof HostMixinService)) {
            throw new IllegalStateException("Mixin chose the service " + MixinService.getService().getName()
                    + " instead of " + HostMixinService.NAME);
        }
        HostMixinService service = (HostMixinService) MixinService.getService();
        service.setInstrumentation(inst);

        // The game runs a client with an integrated server: client-side mixins apply.
        MixinEnvironment.getEnvironment(MixinEnvironment.Phase.PREINIT).setSide(MixinEnvironment.Side.CLIENT);
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);

        if (ClassLoader.getSystemResource(CONFIG) == null) {
            throw new IllegalStateException("Mixin configuration " + CONFIG + " is not on the class path");
        }
        Mixins.addConfiguration(CONFIG);
        boolean added = false;
        for (Config config : Mixins.getConfigs()) {
            added |= CONFIG.equals(config.getName());
        }
        if (!added) {
            throw new IllegalStateException("Mixin did not accept the configuration " + CONFIG + " (see its log above)");
        }

        service.enterDefaultPhase();
        IMixinTransformer transformer = service.transformer();

        // Let Mixin select and prepare the configuration now, on a class that is never loaded, so that a broken
        // configuration stops the start here instead of failing whichever class happens to load first.
        transformer.transformClassBytes(SelectionProbe.NAME, SelectionProbe.NAME, SelectionProbe.bytes());

        inst.addTransformer(new MixinClassFileTransformer(service, transformer), false);
        service.snapshotLoadedClasses();
    }

    /** An empty class handed once to Mixin in premain; it is never defined. */
    private static final class SelectionProbe {
        static final String NAME = "chimagehost.agent.MixinSelectionProbe";

        static byte[] bytes() {
            ClassWriter writer = new ClassWriter(0);
            writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER, NAME.replace('.', '/'), null,
                    "java/lang/Object", null);
            writer.visitEnd();
            return writer.toByteArray();
        }
    }
}
