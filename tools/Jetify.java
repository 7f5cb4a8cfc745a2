// Build step (run by aapt.sh): SmartRefreshLayout 2.x is published compiled against the old
// android.support libraries and relies on Jetifier to run beside AndroidX. This does the same
// rewrite Jetifier does for the classes it uses: every android.support reference in the given
// class folders is renamed to its AndroidX class, in place.
import java.nio.file.*;
import java.util.*;
import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

/**
 * Renames android.support types in compiled classes to their AndroidX names. main builds one ASM
 * Remapper from the prefix table. For each folder argument it finds every .class file under it,
 * reads the file with ClassReader, passes it through a ClassRemapper into a ClassWriter and writes
 * the result back over the same file.
 */
public class Jetify {
    /**
     * Prefixes are tried in order and the first match wins, so each single-class entry must stay
     * above its package's general entry. For example, android/support/v4/view/ViewPager becomes
     * androidx/viewpager/widget/ViewPager rather than androidx/core/view/ViewPager.
     */
    static final String[][] MAP = {
        {"android/support/annotation/", "androidx/annotation/"},
        {"android/support/v4/view/ViewPager", "androidx/viewpager/widget/ViewPager"},
        {"android/support/v4/view/", "androidx/core/view/"},
        {"android/support/v4/widget/NestedScrollView", "androidx/core/widget/NestedScrollView"},
        {"android/support/v4/content/", "androidx/core/content/"},
        {"android/support/v4/app/", "androidx/fragment/app/"},
        {"android/support/v7/widget/RecyclerView", "androidx/recyclerview/widget/RecyclerView"},
        {"android/support/design/widget/CoordinatorLayout", "androidx/coordinatorlayout/widget/CoordinatorLayout"},
        {"android/support/design/widget/AppBarLayout", "com/google/android/material/appbar/AppBarLayout"},
    };

    public static void main(String[] args) throws Exception {
        Remapper remapper = new Remapper(Opcodes.ASM9) {
            @Override
            public String map(String name) {
                for (String[] m : MAP) if (name.startsWith(m[0])) return m[1] + name.substring(m[0].length());
                return name;
            }
        };
        for (String dir : args) {
            List<Path> classes = new ArrayList<>();
            try (var walk = Files.walk(Paths.get(dir))) { walk.filter(p -> p.toString().endsWith(".class")).forEach(classes::add); }
            for (Path p : classes) {
                ClassReader reader = new ClassReader(Files.readAllBytes(p));
                // Flags 0 copy frames and max stack values through with renamed types instead of
                // recomputing them, so none of the AndroidX classes has to be loaded.
                ClassWriter writer = new ClassWriter(0);
                reader.accept(new ClassRemapper(writer, remapper), 0);
                // Rewritten names no longer start with android/support, so running the step again
                // renames nothing more.
                Files.write(p, writer.toByteArray());
            }
        }
    }
}
