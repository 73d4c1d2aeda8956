package harness;

import java.net.URL;
import java.util.Enumeration;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Runs a JUnit 4 test class loaded through MicroEmulator's MIDlet class loader, as the emulator loads
 * a MIDlet: over every class folder of the test class path (test classes first), each class rewritten
 * so that Class.getResourceAsStream finds the MIDlet's resources. JUnit, MicroEmulator and the JDK come
 * from the parent loader (resources only from the class folders). Each test class gets a fresh loader, so game statics start clean per class.
 * Use: {@code @RunWith(harness.MidletRunner.class)}.
 */
public class MidletRunner extends BlockJUnit4ClassRunner {
    private final MIDletClassLoader loader;

    public MidletRunner(Class<?> testClass) throws InitializationError {
        this(newLoader(), testClass);
    }

    private MidletRunner(MIDletClassLoader loader, Class<?> testClass) throws InitializationError {
        // load runs inside the super call, before the field is assigned, so the loader is passed
        // in as an argument.
        super(load(loader, testClass));
        this.loader = loader;
    }

    private static MIDletClassLoader newLoader() throws InitializationError {
        try {
            ClassLoader parent = MidletRunner.class.getClassLoader();
            MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
            // Classes found in the class folders are defined by this loader rather than the
            // parent, so they get the resource rewrite.
            config.setDelegationType("strict");
            // getResources("") lists the directory roots of the class path; only file: URLs are
            // kept as class folders.
            Enumeration<URL> roots = parent.getResources("");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if (root.getProtocol().equals("file")) {
                    config.addAppClassPath(new java.io.File(root.toURI()).getPath());
                }
            }
            org.microemu.log.Logger.setLocationEnabled(false);
            MIDletClassLoader loader = new Loader(parent);
            loader.configure(config, true);
            return loader;
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }

    private static Class<?> load(MIDletClassLoader loader, Class<?> testClass) throws InitializationError {
        try {
            // Set before loading the test class, so resource lookups made while it loads go
            // through this loader.
            MIDletResourceLoader.classLoader = loader;
            return loader.loadClass(testClass.getName());
        } catch (ClassNotFoundException e) {
            throw new InitializationError(e);
        }
    }

    /** Classes of JUnit, MicroEmulator and this runner come from the parent, unchanged. */
    static final class Loader extends MIDletClassLoader {
        Loader(ClassLoader parent) {
            super(parent);
        }

        @Override
        public boolean classLoadByParent(String name) {
            // JUnit and MicroEmulator must come from the parent, or the annotations and runner
            // classes would not match the ones JUnit uses. harness.Emulator does not share the
            // runner's name prefix, so it is loaded here.
            return super.classLoadByParent(name) || name.startsWith("org.junit.") || name.startsWith("junit.")
                    || name.startsWith("org.hamcrest.") || name.startsWith("org.microemu.")
                    || name.startsWith(MidletRunner.class.getName());
        }
    }

    @Override
    public void run(RunNotifier notifier) {
        // Set again on every run, because another class's runner may have replaced it since
        // construction.
        MIDletResourceLoader.classLoader = loader;
        Thread.currentThread().setContextClassLoader(loader);
        super.run(notifier);
    }
}
