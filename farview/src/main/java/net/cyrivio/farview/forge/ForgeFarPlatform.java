/*
 * Implements the FarPlatform seam on Forge. Paths come from FMLPaths and mod queries from ModList.
 * FarSourceProvider services are found through ServiceLoader and each is tagged with the id of the
 * mod that ships it. Payloads go through FarViewForge.CHANNEL, and nothing is sent to a side that
 * does not have the channel.
 */
package net.cyrivio.farview.forge;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.network.PacketDistributor;
import net.cyrivio.farview.FarParts;
import net.cyrivio.farview.FarPlatform;
import net.cyrivio.farview.api.FarSourceProvider;

/**
 * Forge implementation of the platform seam.
 */
final class ForgeFarPlatform extends FarPlatform {

    @Override
    public Path configDir() {
        return FMLPaths.CONFIGDIR.get();
    }

    @Override
    public Path gameDir() {
        return FMLPaths.GAMEDIR.get();
    }

    @Override
    public boolean loaded(String mod) {
        return ModList.get().isLoaded(mod);
    }

    @Override
    public String version(String mod) {
        // Yields "?" when no mod with that id is loaded.
        return ModList.get().getModContainerById(mod)
                .map(c -> c.getModInfo().getVersion().toString())
                .orElse("?");
    }

    @Override
    public List<Provider> providers() {
        List<Provider> found = new ArrayList<>();
        // Streaming the loader lets the provider's class be read for modOf before get creates an
        // instance; every call creates new instances.
        for (ServiceLoader.Provider<FarSourceProvider> p : ServiceLoader.load(
                FarSourceProvider.class, FarSourceProvider.class.getClassLoader()).stream().toList()) {
            found.add(new Provider(modOf(p.type()), p.get()));
        }
        return found;
    }

    private static String modOf(Class<?> c) {
        // A class in an unnamed module has a null module name and goes straight to the fallback;
        // otherwise the first mod whose secure jar name equals the module name wins.
        String module = c.getModule().getName();
        if (module != null) {
            for (IModInfo info : ModList.get().getMods()) {
                try {
                    if (module.equals(info.getOwningFile().getFile().getSecureJar().name())) {
                        return info.getModId();
                    }
                } catch (RuntimeException ignored) {
                    // mods whose file can not be inspected are skipped
                }
            }
        }
        // When no jar matches, a package-name prefix decides between that one id and "?".
        return c.getPackageName().startsWith("dev.terraintool") ? "terraintool" : "?";
    }

    @Override
    public boolean serverTakes(CustomPacketPayload.Type<?> type) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        // False while the client has no connection, or when the server lacks the channel.
        return connection != null && FarViewForge.CHANNEL.isRemotePresent(connection.getConnection());
    }

    @Override
    public void toServer(CustomPacketPayload message) {
        FarViewForge.CHANNEL.sendToServer(new FarViewForge.Wrapped(message));
    }

    @Override
    public void toPlayer(ServerPlayer player, CustomPacketPayload message) {
        // Players whose client lacks the channel receive nothing.
        if (!FarViewForge.CHANNEL.isRemotePresent(player.connection.connection)) return;
        // Each piece from FarParts.split is wrapped and sent to that player, in the order split
        // returns them.
        for (CustomPacketPayload m : FarParts.split(message)) {
            FarViewForge.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new FarViewForge.Wrapped(m));
        }
    }
}
