/*
 * Carries an action name plus a variable list of string arguments to the client, where
 * ImageNetworking hands the decoded packet to ClientImageReceiver.handleClientAction.
 */
package krw.mods.chimage.network;

import net.minecraft.network.FriendlyByteBuf;

// Triggers an action on the client
public class ClientActionPacket {
    public final String action;
    public final String[] args;

    public ClientActionPacket(String action, String... args) {
        this.action = action;
        this.args = args;
    }

    public ClientActionPacket(FriendlyByteBuf buf) {
        this.action = buf.m_130136_(32767);
        // The int count written by encode tells the decoder how many strings follow: for action
        // "x" with args "a","b" the buffer holds x, 2, a, b, and empty args write a count of 0.
        int argLen = buf.readInt();
        this.args = new String[argLen];
        for (int i = 0; i < argLen; i++) {
            this.args[i] = buf.m_130136_(32767);
        }
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130070_(action);
        buf.writeInt(args.length);
        for (String arg : args) {
            buf.m_130070_(arg);
        }
    }
}
