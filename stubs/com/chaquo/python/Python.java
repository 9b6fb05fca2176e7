/*
 * Stand-in for Chaquopy's Python class. Chaquopy's runtime needs its native library and an Android
 * build of Python, which no registry serves for the JVM, so this runs the app's Python modules on
 * GraalPy instead, from the class path (src/main/python), with only the members the app calls.
 * As under Chaquopy, `from java import jclass` reaches the classes of the app's own class loader.
 */
package com.chaquo.python;

import com.chaquo.python.android.AndroidPlatform;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Value;

import java.io.File;
import java.net.URL;

public final class Python {
    /**
     * Imports a module after putting its source root on sys.path. jclass gives GraalPy's Java
     * class with each call raising a Java exception as an Exception, as Chaquopy does.
     */
    private static final String BOOT = "import importlib, sys, java, polyglot\n"
            + "class JavaException(Exception): pass\n"
            + "class JavaClass:\n"
            + "    def __init__(self, cls): self._cls = cls\n"
            + "    def __getattr__(self, name):\n"
            + "        member = getattr(self._cls, name)\n"
            + "        if not callable(member): return member\n"
            + "        def call(*args):\n"
            + "            try: return member(*args)\n"
            + "            except polyglot.ForeignException as e: raise JavaException(str(e)) from None\n"
            + "        return call\n"
            + "java.jclass = lambda name: JavaClass(java.type(name))\n"
            + "def load(root, name):\n"
            + "    if root and root not in sys.path: sys.path.insert(0, root)\n"
            + "    return importlib.import_module(name)\n";

    private static Python instance;

    private final ClassLoader loader;
    private final Value load;

    private Python(ClassLoader loader) {
        this.loader = loader;
        Context context = Context.newBuilder("python")
                .allowAllAccess(true)
                .hostClassLoader(loader)
                // The native backend reports the real port of a server bound to port 0.
                .option("python.PosixModuleBackend", "native")
                .option("engine.WarnInterpreterOnly", "false")
                .build();
        context.eval("python", BOOT);
        load = context.getBindings("python").getMember("load");
    }

    public static synchronized boolean isStarted() {
        return instance != null;
    }

    public static synchronized void start(AndroidPlatform platform) {
        if (instance != null) throw new IllegalStateException("Python already started");
        instance = new Python(platform.getApplication().getClassLoader());
    }

    public static synchronized Python getInstance() {
        if (instance == null) throw new IllegalStateException("Python is not started");
        return instance;
    }

    public PyObject getModule(String name) {
        String path = name.replace('.', '/') + ".py";
        URL url = loader.getResource(path);
        String root = "";
        if (url != null && "file".equals(url.getProtocol())) {
            // The source root is the folder that holds the module's path.
            String file = new File(url.getPath()).getPath();
            root = file.substring(0, file.length() - path.length());
        }
        return new PyObject(load.execute(root, name));
    }
}
