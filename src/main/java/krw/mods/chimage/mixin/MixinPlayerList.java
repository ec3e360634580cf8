/*
 * Rewrites server chat and system broadcasts that carry a "[Chimage:<uuid>]" or
 * "[Chimage:<uuid>:SPOILER]" tag. Chat broadcasts pass through two hooks at the head of
 * broadcastChatMessage: one cancels the broadcast when the tag names an image ServerImageProcessor
 * rejects and nothing else was said, the other swaps the message content. For a valid image the
 * tag becomes a placeholder label, a clickable link to ServerConfig.placeholderUrl when allowed,
 * preceded by an empty component whose click URL keeps the raw tag id; invalid tags are stripped.
 * Only the first tag is examined, and text that doesn't parse as a UUID is left unchanged.
 */
package krw.mods.chimage.mixin;

import java.util.UUID;

import krw.mods.chimage.ServerConfig;
import krw.mods.chimage.server.ServerImageProcessor;

import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerList.class)
public class MixinPlayerList {

    @Inject(method = "broadcastChatMessage(Lnet/minecraft/network/chat/PlayerChatMessage;Lnet/minecraft/server/level/ServerPlayer;Lnet/minecraft/network/chat/ChatType$Bound;)V", at = @At("HEAD"), cancellable = true)
    private void checkCancelBroadcastChatMessage(PlayerChatMessage message, ServerPlayer sender,
            ChatType.Bound boundChatType, CallbackInfo ci) {
        String str = message.m_245692_().getString();
        if (str.contains("[Chimage:")) {
            int start = str.indexOf("[Chimage:");
            // The ']' is searched from the tag start, so an earlier bracket is ignored; with no
            // closing bracket the message passes untouched.
            int end = str.indexOf("]", start);
            if (end != -1) {
                // 9 is the length of "[Chimage:"; uuidStr runs to the ']' and may end in
                // ":SPOILER".
                String uuidStr = str.substring(start + 9, end);
                try {
                    // UUID.fromString throws IllegalArgumentException on malformed text, which the
                    // empty catch absorbs so the broadcast goes ahead.
                    UUID parsed = UUID.fromString(uuidStr.replace(":SPOILER", ""));
                    if (!ServerImageProcessor.isImageValid(parsed)) {
                        String before = str.substring(0, start);
                        String after = str.substring(end + 1);
                        String cleanStr = (before + after).trim();
                        // Cancels only when the invalid tag was the whole message; "hi
                        // [Chimage:<id>]" still broadcasts and modifyBroadcastChatMessage strips
                        // the tag.
                        if (cleanStr.isEmpty()) {
                            ci.cancel();
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Replaces the first PlayerChatMessage argument; the returned value is what the rest of
     * broadcastChatMessage uses.
     */
    @ModifyVariable(method = "broadcastChatMessage(Lnet/minecraft/network/chat/PlayerChatMessage;Lnet/minecraft/server/level/ServerPlayer;Lnet/minecraft/network/chat/ChatType$Bound;)V", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private PlayerChatMessage modifyBroadcastChatMessage(PlayerChatMessage message) {
        String str = message.m_245692_().getString();
        if (str.contains("[Chimage:")) {
            int start = str.indexOf("[Chimage:");
            int end = str.indexOf("]", start);
            if (end != -1) {
                String uuidStr = str.substring(start + 9, end);
                String before = str.substring(0, start);
                String after = str.substring(end + 1);
                boolean isDebug = false;
                try {
                    UUID parsed = UUID.fromString(uuidStr.replace(":SPOILER", ""));
                    if (!ServerImageProcessor.isImageValid(parsed)) {
                        String cleanStr = (before + after).trim();
                        // Keeps the surrounding text, trimmed only at the ends: "hi [Chimage:<id>]
                        // there" becomes "hi  there".
                        return message.m_241956_(Component.m_237113_(cleanStr));
                    }
                    // Checked only for valid images; a debug image gets the gray label and no
                    // link.
                    isDebug = ServerImageProcessor.isDebugImage(parsed);
                } catch (Exception notAnImageId) {
                    // Tags whose content isn't a UUID, such as "[Chimage:abc]", leave the message
                    // as sent.
                    return message;
                }
                // Result is before, then a wrapper holding the hidden and label components, then
                // after.
                net.minecraft.network.chat.MutableComponent newComponent = Component.m_237113_(before);
                net.minecraft.network.chat.MutableComponent wrapper = Component.m_237113_("");

                // The empty text adds nothing visible; its click URL uses uuidStr with any
                // ":SPOILER" still on, unlike cleanUrl below.
                net.minecraft.network.chat.MutableComponent hidden = Component.m_237113_("");
                String spoilerUrl = ServerConfig.placeholderUrl + uuidStr;
                hidden.m_6270_(hidden.m_7383_()
                        .m_131142_(new net.minecraft.network.chat.ClickEvent(
                                net.minecraft.network.chat.ClickEvent.Action.OPEN_URL, spoilerUrl)));
                wrapper.m_7220_(hidden);

                String cleanUuidStr = uuidStr.replace(":SPOILER", "");
                String cleanUrl = ServerConfig.placeholderUrl + cleanUuidStr;
                net.minecraft.network.chat.MutableComponent linkComponent;
                // A link is made only when clickableVanillaLinks is on and the image isn't a debug
                // image; otherwise the label is plain gray italic text.
                if (ServerConfig.clickableVanillaLinks && !isDebug) {
                    linkComponent = Component.m_237113_("[Image attached via Chimage]");
                    linkComponent.m_6270_(linkComponent.m_7383_()
                            .m_131142_(new net.minecraft.network.chat.ClickEvent(
                                    net.minecraft.network.chat.ClickEvent.Action.OPEN_URL, cleanUrl))
                            .m_131144_(new net.minecraft.network.chat.HoverEvent(
                                    net.minecraft.network.chat.HoverEvent.Action.f_130831_,
                                    Component.m_237113_("Click to open image in browser!"))));
                    linkComponent.m_130944_(net.minecraft.ChatFormatting.AQUA,
                            net.minecraft.ChatFormatting.UNDERLINE);
                } else {
                    String text = isDebug ? "[Debug Image attached via Chimage]" : "[Image attached via Chimage]";
                    linkComponent = Component.m_237113_(text);
                    linkComponent.m_130944_(net.minecraft.ChatFormatting.GRAY, net.minecraft.ChatFormatting.ITALIC);
                }

                wrapper.m_7220_(linkComponent);

                newComponent.m_7220_(wrapper);
                // Skips an empty trailing component when the tag ended the message.
                if (!after.isEmpty()) {
                    newComponent.m_7220_(Component.m_237113_(after));
                }

                // The content is passed to m_241956_ and its result replaces the original message.
                return message.m_241956_(newComponent);
            }
        }
        return message;
    }

    /**
     * Same rewrite for system messages, except nothing is cancelled here: an invalid tag yields
     * the remaining trimmed text, which may be empty.
     */
    @ModifyVariable(method = "broadcastSystemMessage(Lnet/minecraft/network/chat/Component;Z)V", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private Component modifyBroadcastSystemMessage(Component message) {
        String str = message.getString();
        if (str.contains("[Chimage:")) {
            int start = str.indexOf("[Chimage:");
            int end = str.indexOf("]", start);
            if (end != -1) {
                String uuidStr = str.substring(start + 9, end);
                String before = str.substring(0, start);
                String after = str.substring(end + 1);
                boolean isDebug = false;
                try {
                    UUID parsed = UUID.fromString(uuidStr.replace(":SPOILER", ""));
                    if (!ServerImageProcessor.isImageValid(parsed)) {
                        String cleanStr = (before + after).trim();
                        return Component.m_237113_(cleanStr);
                    }
                    isDebug = ServerImageProcessor.isDebugImage(parsed);
                } catch (Exception notAnImageId) {
                    return message;
                }
                net.minecraft.network.chat.MutableComponent newComponent = Component.m_237113_(before);
                net.minecraft.network.chat.MutableComponent wrapper = Component.m_237113_("");

                net.minecraft.network.chat.MutableComponent hidden = Component.m_237113_("");
                String spoilerUrl = ServerConfig.placeholderUrl + uuidStr;
                hidden.m_6270_(hidden.m_7383_()
                        .m_131142_(new net.minecraft.network.chat.ClickEvent(
                                net.minecraft.network.chat.ClickEvent.Action.OPEN_URL, spoilerUrl)));
                wrapper.m_7220_(hidden);

                String cleanUuidStr = uuidStr.replace(":SPOILER", "");
                String cleanUrl = ServerConfig.placeholderUrl + cleanUuidStr;
                net.minecraft.network.chat.MutableComponent linkComponent;
                if (ServerConfig.clickableVanillaLinks && !isDebug) {
                    linkComponent = Component.m_237113_("[Image attached via Chimage]");
                    linkComponent.m_6270_(linkComponent.m_7383_()
                            .m_131142_(new net.minecraft.network.chat.ClickEvent(
                                    net.minecraft.network.chat.ClickEvent.Action.OPEN_URL, cleanUrl))
                            .m_131144_(new net.minecraft.network.chat.HoverEvent(
                                    net.minecraft.network.chat.HoverEvent.Action.f_130831_,
                                    Component.m_237113_("Click to open image in browser!"))));
                    linkComponent.m_130944_(net.minecraft.ChatFormatting.AQUA,
                            net.minecraft.ChatFormatting.UNDERLINE);
                } else {
                    String text = isDebug ? "[Debug Image attached via Chimage]" : "[Image attached via Chimage]";
                    linkComponent = Component.m_237113_(text);
                    linkComponent.m_130944_(net.minecraft.ChatFormatting.GRAY, net.minecraft.ChatFormatting.ITALIC);
                }

                wrapper.m_7220_(linkComponent);

                newComponent.m_7220_(wrapper);
                if (!after.isEmpty()) {
                    newComponent.m_7220_(Component.m_237113_(after));
                }

                return newComponent;
            }
        }
        return message;
    }
}
