/*
 * Answers the common code's platform questions with NeoForge APIs. Directories come from FMLPaths,
 * mod presence and version from ModList, and sending goes through NeoForge's packet distributors.
 * Source providers are found with ServiceLoader, each tagged with the id of the mod whose file
 * holds its class.
 */
package net.cyrivio.farview.neoforge;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.cyrivio.farview.FarPlatform;
import net.cyrivio.farview.api.FarSourceProvider;

/** NeoForge implementation of {@link FarPlatform}. */
final class NeoForgeFarPlatform extends FarPlatform {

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
        // Returns "?" when no mod with that id is loaded.
        return ModList.get().getModContainerById(mod)
                .map(c -> c.getModInfo().getVersion().toString()).orElse("?");
    }

    @Override
    public List<Provider> providers() {
        var found = new ArrayList<Provider>();
        // Each call builds a fresh list and creates a new instance of every provider through
        // get().
        for (var p : ServiceLoader.load(FarSourceProvider.class, FarSourceProvider.class.getClassLoader()).stream().toList()) {
            found.add(new Provider(modOf(p.type()), p.get()));
        }
        return found;
    }

    /** The id of the first mod in the mod file that contains the class, or {@code "?"}. */
    private static String modOf(Class<?> c) {
        // Scan data keys classes by internal name, so for example a.b.C becomes a/b/C before
        // comparing.
        var name = c.getName().replace('.', '/');
        for (var scan : ModList.get().getAllScanData()) {
            for (var data : scan.getClasses()) {
                if (data.clazz().getInternalName().equals(name)) {
                    for (IModFileInfo file : scan.getIModInfoData()) {
                        // A file with an empty mod list is skipped; if no file in the matching
                        // scan lists a mod, the search continues through the remaining scans.
                        if (!file.getMods().isEmpty()) {
                            return file.getMods().get(0).getModId();
                        }
                    }
                }
            }
        }
        return "?";
    }

    @Override
    public boolean serverTakes(CustomPacketPayload.Type<?> type) {
        var connection = Minecraft.getInstance().getConnection();
        // False when not connected, or when the server did not register this payload type, so
        // callers can skip sending to servers without the mod.
        return connection != null && connection.hasChannel(type);
    }

    @Override
    public void toServer(CustomPacketPayload payload) {
        ClientPacketDistributor.sendToServer(payload);
    }

    @Override
    public void toPlayer(ServerPlayer player, CustomPacketPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }
}
