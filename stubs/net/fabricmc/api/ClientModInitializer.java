// Stand-in for Fabric Loader's API: the client entrypoint that the loader calls while the game starts.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
