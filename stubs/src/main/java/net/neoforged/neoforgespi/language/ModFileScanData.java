package net.neoforged.neoforgespi.language;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.objectweb.asm.Type;

/** Stand-in for NeoForge: only what this mod calls, written from its callers. */
// What the loader found in one mod file: its classes and the mod file infos.
public final class ModFileScanData {
    public record ClassData(Type clazz) {}

    private final Set<ClassData> classes = ConcurrentHashMap.newKeySet();
    private final List<IModFileInfo> modFiles = new CopyOnWriteArrayList<>();

    public Set<ClassData> getClasses() {
        return classes;
    }

    public List<IModFileInfo> getIModInfoData() {
        return modFiles;
    }

    public void addClass(String binaryName) {
        classes.add(new ClassData(Type.getObjectType(binaryName.replace('.', '/'))));
    }

    public void addModFileInfo(IModFileInfo info) {
        modFiles.add(info);
    }
}
