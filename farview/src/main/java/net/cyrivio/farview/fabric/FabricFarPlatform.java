/*
 * Implements the FarPlatform hooks on top of FabricLoader and Fabric's networking API. Each
 * override delegates to one loader or networking call, looking up the loader singleton each time,
 * so the instance holds no state of its own.
 */
package net.cyrivio.farview.fabric;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.cyrivio.farview.FarPlatform;
import net.cyrivio.farview.api.FarSourceProvider;

/**
 * Fabric platform. Config and game directories are the loader's; the loaded-mod
 * queries are direct; providers come from the sprezfarview entrypoint. Networking
 * goes through Fabric: {@code ClientPlayNetworking.canSend} tells whether the
 * server accepts a serverbound payload type.
 */
final class FabricFarPlatform extends FarPlatform {
    @Override
    public Path configDir() {
        return FabricLoader.getInstance().getConfigDir();
    }

    @Override
    public Path gameDir() {
        return FabricLoader.getInstance().getGameDir();
    }

    @Override
    public boolean loaded(String mod) {
        return FabricLoader.getInstance().isModLoaded(mod);
    }

    @Override
    public String version(String mod) {
        // An id with no loaded mod container yields "?" instead of an empty Optional or an
        // exception.
        return FabricLoader.getInstance().getModContainer(mod)
                .map(c -> c.getMetadata().getVersion().getFriendlyString())
                .orElse("?");
    }

    @Override
    public List<Provider> providers() {
        List<Provider> found = new ArrayList<>();
        // Each container declared under this key becomes one Provider tagged with its declaring
        // mod's id. A mod declaring several entrypoints yields several providers sharing that id,
        // and no declarations yield an empty list.
        for (EntrypointContainer<FarSourceProvider> e
                : FabricLoader.getInstance().getEntrypointContainers("sprezfarview", FarSourceProvider.class)) {
            found.add(new Provider(e.getProvider().getMetadata().getId(), e.getEntrypoint()));
        }
        return found;
    }

    @Override
    public boolean serverTakes(CustomPacketPayload.Type<?> type) {
        return ClientPlayNetworking.canSend(type);
    }

    @Override
    public void toServer(CustomPacketPayload payload) {
        // Sends over the client's current play connection; serverTakes checks the same payload
        // type.
        ClientPlayNetworking.send(payload);
    }

    @Override
    public void toPlayer(ServerPlayer player, CustomPacketPayload payload) {
        // Server-side counterpart that targets one player's connection.
        ServerPlayNetworking.send(player, payload);
    }
}
