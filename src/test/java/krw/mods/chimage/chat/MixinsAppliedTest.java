/*
 * Reads the mod's mixin configuration and checks that the common and client lists name exactly the
 * classes in the mixin package. It then checks that each listed mixin left a `@MixinMerged` mark
 * naming it on at least one method of its loaded target class. `targetOf` reads the target from
 * the mixin's class file with ASM instead of loading the mixin.
 */
package krw.mods.chimage.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import krw.mods.chimage.Chimage;

/** Every mixin of the mod is listed in its configuration and merged into its target as loaded. */
class MixinsAppliedTest {
    @Test
    void everyMixinIsMergedIntoItsTarget() throws Exception {
        JsonObject config;
        try (InputStream in = Chimage.class.getResourceAsStream("/chimage.mixins.json")) {
            config = JsonParser.parseReader(new InputStreamReader(in)).getAsJsonObject();
        }
        String pkg = config.get("package").getAsString();
        List<String> listed = new ArrayList<>();
        // The common and client lists are merged, so a class needs to appear in only one of them.
        config.getAsJsonArray("mixins").forEach(e -> listed.add(e.getAsString()));
        config.getAsJsonArray("client").forEach(e -> listed.add(e.getAsString()));

        TreeSet<String> inPackage = new TreeSet<>();
        // The package is listed as a folder under the code source location, which expects the
        // classes to sit in a directory rather than in a jar.
        File dir = new File(Chimage.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        for (String f : new File(dir, pkg.replace('.', '/')).list()) {
            // Names containing "$" are nested or anonymous classes and are not listed in the
            // configuration.
            if (!f.contains("$")) inPackage.add(f.replace(".class", ""));
        }
        // Comparing sets catches both a mixin class left out of the configuration and an entry
        // with no class; the TreeSet sorting makes the failure message readable.
        assertEquals(inPackage, new TreeSet<>(listed));

        for (String name : listed) {
            String mixin = pkg + "." + name;
            Class<?> target = Class.forName(targetOf(mixin));
            boolean merged = false;
            for (Method m : target.getDeclaredMethods()) {
                MixinMerged mark = m.getAnnotation(MixinMerged.class);
                // `|=` keeps the flag true once any method carries the mark for this mixin.
                merged |= mark != null && mark.mixin().equals(mixin);
            }
            assertTrue(merged, mixin + " is not applied to " + target.getName());
        }
    }

    /** The target named in the mixin's annotation, read from its class file (it is never loaded). */
    private static String targetOf(String mixin) throws Exception {
        ClassNode node = new ClassNode();
        try (InputStream in = Chimage.class.getResourceAsStream("/" + mixin.replace('.', '/') + ".class")) {
            // SKIP_CODE is enough because only the class annotations are read.
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
        }
        // `@Mixin` is not kept at runtime, so it appears among the invisible annotations.
        for (AnnotationNode a : node.invisibleAnnotations) {
            if (a.desc.endsWith("/Mixin;")) {
                // ASM stores annotation values as a flat name, value, name, value list. For
                // `["value", [Type]]`, `indexOf("value") + 1` is 1, and the first target type is
                // taken.
                Object value = ((List<?>) a.values.get(a.values.indexOf("value") + 1)).get(0);
                return ((org.objectweb.asm.Type) value).getClassName();
            }
        }
        throw new AssertionError(mixin + " has no @Mixin");
    }
}
