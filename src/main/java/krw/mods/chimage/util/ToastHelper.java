package krw.mods.chimage.util;

import krw.mods.chimage.client.ChimageToast;

import net.minecraft.network.chat.Component;

/**
 * Shows a two-line toast through the game's toast component, on the client thread.
 */
public class ToastHelper {
    public static void addToast(Component title, Component message) {
        // Only the plain strings are passed on, so the components' styles are dropped.
        ChimageToast.add(title.getString(), message.getString());
    }
}
