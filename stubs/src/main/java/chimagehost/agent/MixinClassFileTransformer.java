// Loader stand-in of this project's host: applies the mod's mixins at class-load time with the real Mixin
// library, as the platform loader does in the game. This file: the class file transformer that hands each
// class to Mixin, defines the classes Mixin generates, and refuses (loudly) a class whose mixins failed.
package chimagehost.agent;

import java.lang.instrument.ClassFileTransformer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.ISyntheticClassRegistry;

final class MixinClassFileTransformer implements ClassFileTransformer {

    /** Packages never handed to Mixin: the JDK, Mixin, ASM and this agent. */
    private static final String[] EXCLUDED = {
        "java/", "javax/", "jdk/", "sun/", "com/sun/",
        "org/spongepowered/", "org/objectweb/asm/",
        "chimagehost/agent/",
    };

    private static final int CONSTANT_CLASS = 7;

    private final HostMixinService service;
    private final IMixinTransformer transformer;
    private final ISyntheticClassRegistry syntheticClasses;
    private final Method defineClass;
    /** Generated classes (internal names) this agent has taken on to define. */
    private final Set<String> claimed = ConcurrentHashMap.newKeySet();
    /** Classes (internal names) whose mixins failed: refused again on every later attempt. */
    private final Set<String> failed = ConcurrentHashMap.newKeySet();

    MixinClassFileTransformer(HostMixinService service, IMixinTransformer transformer) {
        this.service = service;
        this.transformer = transformer;
        this.syntheticClasses = transformer.getExtensions().getSyntheticClassRegistry();
        if (this.syntheticClasses == null) {
            throw new IllegalStateException("Mixin's transformer has no synthetic class registry");
        }
        try {
            this.defineClass = ClassLoader.class.getDeclaredMethod("defineClass",
                    String.class, byte[].class, int.class, int.class, ProtectionDomain.class);
            this.defineClass.setAccessible(true);
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IllegalStateException("cannot reach ClassLoader.defineClass for Mixin's generated classes", e);
        }
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        if (className == null || loader == null || classBeingRedefined != null || isExcluded(className)
                || this.service.isGenerated(className)) {
            return null;
        }
        String name = className.replace('/', '.');
        if (this.failed.contains(className)) {
            System.err.println("[chimage agent] " + name + " is refused again: its mixins failed (stack trace above)");
            return refusal(className, "its mixins failed earlier, see the stack trace on standard error");
        }
        try {
            if (this.service.isInvalidClass(name)) {
                throw new IllegalStateException(name + " is a mixin class: it is applied to its target "
                        + "and must never be loaded as a class of its own");
            }
            byte[] result = this.transformer.transformClassBytes(name, name, classfileBuffer);
            if (result == null) {
                throw new IllegalStateException("Mixin returned no class bytes for " + name);
            }
            this.defineGeneratedClasses(loader, protectionDomain, result);
            this.service.markLoaded(name);
            return result == classfileBuffer ? null : result;
        } catch (Throwable t) {
            this.failed.add(className);
            synchronized (System.err) {
                System.err.println("[chimage agent] FAILED to apply mixins while loading " + name
                        + "; the class is refused (it must not run without its mixins):");
                t.printStackTrace();
            }
            Throwable cause = t;
            while (cause.getCause() != null && cause.getCause() != cause) {
                cause = cause.getCause();
            }
            return refusal(className, cause.getClass().getSimpleName() + ": " + cause.getMessage());
        }
    }

    private static boolean isExcluded(String className) {
        for (String prefix : EXCLUDED) {
            if (className.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Defines, into the loader of the class being loaded, each class that Mixin generated for it (such as the
     * copy of a mixin's inner class): those have no class file, so the class loader would never find them.
     */
    private void defineGeneratedClasses(ClassLoader loader, ProtectionDomain domain, byte[] classBytes)
            throws ReflectiveOperationException {
        for (String reference : classReferences(classBytes)) {
            if (this.syntheticClasses.findSyntheticClass(reference) == null || !this.claimed.add(reference)) {
                continue;
            }
            String name = reference.replace('/', '.');
            byte[] bytes = this.transformer.transformClassBytes(name, name, null);
            if (bytes == null) {
                throw new IllegalStateException("Mixin registered the synthetic class " + name
                        + " but generated nothing for it");
            }
            this.service.rememberGenerated(reference, bytes);
            this.defineGeneratedClasses(loader, domain, bytes);
            try {
                this.defineClass.invoke(loader, name, bytes, 0, bytes.length, domain);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof LinkageError && loaderHas(loader, name)) {
                    continue; // defined meanwhile by another thread
                }
                throw new IllegalStateException("cannot define Mixin's generated class " + name, cause);
            }
        }
    }

    private static boolean loaderHas(ClassLoader loader, String name) {
        try {
            return Class.forName(name, false, loader) != null;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /** The internal names of the classes a class file refers to (its CONSTANT_Class entries). */
    private static Set<String> classReferences(byte[] classBytes) {
        ClassReader reader = new ClassReader(classBytes);
        char[] buffer = new char[reader.getMaxStringLength()];
        Set<String> references = new LinkedHashSet<>();
        for (int i = 1; i < reader.getItemCount(); i++) {
            int offset = reader.getItem(i);
            if (offset <= 0 || classBytes[offset - 1] != CONSTANT_CLASS) {
                continue;
            }
            String reference = reader.readUTF8(offset, buffer);
            int dimensions = 0;
            while (dimensions < reference.length() && reference.charAt(dimensions) == '[') {
                dimensions++;
            }
            if (dimensions > 0) {
                if (reference.charAt(dimensions) != 'L') {
                    continue;
                }
                reference = reference.substring(dimensions + 1, reference.length() - 1);
            }
            references.add(reference);
        }
        return references;
    }

    /**
     * Class bytes that the JVM rejects for the class being loaded: they declare another name, so the load ends
     * in a NoClassDefFoundError ("wrong name: ...") whose text says why, instead of the class running unmixed.
     */
    private static byte[] refusal(String className, String reason) {
        String text = "CHIMAGE AGENT REFUSED " + className.replace('/', '_') + " - MIXINS FAILED - " + reason;
        StringBuilder name = new StringBuilder();
        for (int i = 0; i < text.length() && name.length() < 400; i++) {
            char c = text.charAt(i);
            name.append(c == '.' || c == ';' || c == '[' || c == '/' || c == '<' || c == '>' || c < ' ' ? '_' : c);
        }
        ClassWriter writer = new ClassWriter(0);
        writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER, name.toString(), null,
                "java/lang/Object", null);
        writer.visitEnd();
        return writer.toByteArray();
    }
}
