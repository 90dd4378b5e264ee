// Stand-in for Fabric (net.fabricmc): the Mixin service of the stand-in host, serving the game class loader.
package net.fabricmc.loader.impl.launch;

import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;
import org.spongepowered.asm.util.IConsumer;

public final class MixinHost extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider, IClassTracker {
    static GameClassLoader loader;
    private IConsumer<MixinEnvironment.Phase> phases;

    @Override public String getName() { return "Fabric stand-in"; }
    @Override public boolean isValid() { return true; }
    @Override public MixinEnvironment.CompatibilityLevel getMinCompatibilityLevel() { return MixinEnvironment.CompatibilityLevel.JAVA_8; }
    @Override public MixinEnvironment.CompatibilityLevel getMaxCompatibilityLevel() { return MixinEnvironment.CompatibilityLevel.JAVA_17; }
    @Override public void wire(MixinEnvironment.Phase phase, IConsumer<MixinEnvironment.Phase> phases) { super.wire(phase, phases); this.phases = phases; }

    /** Moves Mixin to the default phase and hands out the transformer that applies the registered configs. */
    IMixinTransformer start() {
        phases.accept(MixinEnvironment.Phase.DEFAULT);
        return getInternal(IMixinTransformerFactory.class).createTransformer();
    }

    @Override public IClassProvider getClassProvider() { return this; }
    @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
    @Override public ITransformerProvider getTransformerProvider() { return null; }
    @Override public IClassTracker getClassTracker() { return this; }
    @Override public IMixinAuditTrail getAuditTrail() { return null; }
    @Override public Collection<String> getPlatformAgents() { return List.of(); }
    @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual("game"); }
    @Override public InputStream getResourceAsStream(String name) { return loader.getResourceAsStream(name); }

    @Override public URL[] getClassPath() { return new URL[0]; }
    @Override public Class<?> findClass(String name) throws ClassNotFoundException { return Class.forName(name, true, loader); }
    @Override public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException { return Class.forName(name, initialize, loader); }
    @Override public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException { return Class.forName(name, initialize, MixinHost.class.getClassLoader()); }

    @Override public ClassNode getClassNode(String name) throws ClassNotFoundException { return getClassNode(name, true, 0); }
    @Override public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException { return getClassNode(name, runTransformers, 0); }
    /**
     * The runTransformers and flags parameters do not choose which bytes are read here: every
     * overload reads the loader's raw bytes with a fixed false argument, and flags only reaches
     * ClassReader.accept. Fabric's own Knot service passes runTransformers on to its launcher when
     * it fetches class bytes.
     */
    @Override public ClassNode getClassNode(String name, boolean runTransformers, int flags) throws ClassNotFoundException {
        byte[] bytes = loader.raw(name.replace('/', '.'), false);
        if (bytes == null) throw new ClassNotFoundException(name);
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, flags);
        return node;
    }

    @Override public void registerInvalidClass(String name) { loader.invalidate(name); }
    @Override public boolean isClassLoaded(String name) { return loader.isLoaded(name); }
    @Override public String getClassRestrictions(String name) { return ""; }
}
