package krw.mods.chimage.client;

import java.util.ArrayList;
import java.util.List;

import krw.mods.chimage.AccessConfig;

/**
 * CLIENT SERVER STATE: A little notebook where the player's game remembers
 * what rules and settings the server has shared with them.
 */
public class ClientServerState {
    // The rules for who can send pictures, and the list of allowed/banned players.
    public static AccessConfig.Mode accessMode = AccessConfig.Mode.EVERYONE;
    /**
     * Names are compared in lowercase, so this list is expected to hold lowercase names;
     * mixed-case entries never match.
     */
    public static List<String> accessUsers = new ArrayList<>();
    // The version of Chimage running on the server.
    public static String serverVersion = null;

    // Setting that forces players to wait a few seconds before they can send another photo.
    public static int uploadCooldown = 3;
    // Whether photos can be sent with commands (like /tell).
    public static boolean allowCommandsWithImages = true;
    // The command words allowed. If the message starts with one of these commands, do not block the picture.
    public static String allowedImageCommands = "/msg,/tell,/w,/whisper";

    // This function checks if the player is using an allowed command. First, it checks the server setting:
    // "Are photos even allowed with commands?" If the answer is yes, it reads that comma-separated list (like /msg, /w)
    // and checks if the player's message starts with one of them. If it matches,
    // it returns true so the player may send the picture.
    public static boolean isAllowedImageCommand(String message) {
        // 1. If this setting is turned OFF on the server, or this isn't a command, no commands allowed.
        if (!allowCommandsWithImages || message == null || !message.startsWith("/")) return false;

        // Clean up the message and make it lowercase so capitalization doesn't matter
        String lower = message.trim().toLowerCase();
        // Read the comma-separated string of allowed commands (like "/msg, /w, /tell")
        String[] prefixes = allowedImageCommands.split(",");

        // 2. Loop through every single allowed command word
        for (String prefix : prefixes) {
            // Entries are trimmed and lowercased, so "/MSG , /w" still matches "/msg" and "/w".
            String p = prefix.trim().toLowerCase();
            // Empty entries from stray commas such as "/msg,,/w" are skipped; otherwise every
            // message would match an empty prefix plus a space.
            if (p.isEmpty()) continue;
            // 3. Check Matches: The message passes if it is EXACTLY the prefix (e.g. "/msg")
            // OR if it starts with the prefix followed by a space (e.g., "/msg Bob check this out").

            if (lower.equals(p) || lower.startsWith(p + " ")) return true;
        }

        // 4. If it doesn't match anything, kick them out!
        return false;
    }

    // This is the bouncer at the door. It reads the current access mode (Whitelist, Blacklist, etc.)
    // sent down from the server. It takes the player's username, converts it to lowercase to make
    // comparisons fair and accurate, and strictly checks if they are on the exact list.
    public static boolean canPlayerUpload(String username) {
        // 1. If the server says "No one can upload", stop them instantly.
        if (accessMode == AccessConfig.Mode.NOONE) return false;
        // 2. If the server says "Everyone can upload". Let them in instantly.
        if (accessMode == AccessConfig.Mode.EVERYONE) return true;

        // 3. If neither of those, the mode must be Whitelist or Blacklist. Let's make sure our username is also lowercase to match the list reliably.
        String lowerName = username.toLowerCase();

        // 4. EXCLUSIVE WHITELIST: Only allow them in if they are explicitly written on the list.
        if (accessMode == AccessConfig.Mode.WHITELIST) return accessUsers.contains(lowerName);
        // 5. BLACKLIST: Only allow them in if they are NOT written on the bad list. (Notice the "!" symbol which means NOT).

        if (accessMode == AccessConfig.Mode.BLACKLIST) return !accessUsers.contains(lowerName);

        // 6. Failsafe: If the mode is unknown, let them in by default.
        return true;
    }
}
