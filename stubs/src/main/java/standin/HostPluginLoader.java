// Part of the stand-in server: the class loader of a host-side plugin (Vault, Jobs). As on a real
// server, each plugin has a loader of its own; its main class (and inner classes) come from it,
// everything else (the API) from the server.
package standin;

import java.net.URL;
import java.net.URLClassLoader;

class HostPluginLoader extends URLClassLoader {
    private final String mainClass;

    HostPluginLoader(String mainClass) {
        super(new URL[] {StandInServer.class.getProtectionDomain().getCodeSource().getLocation()}, StandInServer.class.getClassLoader());
        this.mainClass = mainClass;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            if (!name.equals(mainClass) && !name.startsWith(mainClass + "$")) {
                return super.loadClass(name, resolve);
            }
            Class<?> loaded = findLoadedClass(name);
            return loaded != null ? loaded : findClass(name);
        }
    }
}
