// Stand-in for Minecraft 1.20.1 (host of this mod; not rebuilt): only what the mod calls, under its runtime names.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;

/** An immutable style: colour, formats, click and hover events, insertion and font. */
public final class Style {
    public static final Style f_131099_ = new Style(null, false, false, false, false, null, null, null, null);

    private final Integer color;
    private final boolean bold, italic, underlined, strikethrough;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;
    private final String insertion;
    private final ResourceLocation font;

    private Style(Integer color, boolean bold, boolean italic, boolean underlined, boolean strikethrough,
            ClickEvent clickEvent, HoverEvent hoverEvent, String insertion, ResourceLocation font) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
        this.insertion = insertion;
        this.font = font;
    }

    /** getClickEvent */
    public ClickEvent m_131182_() {
        return clickEvent;
    }

    public HoverEvent getHoverEvent() {
        return hoverEvent;
    }

    /** getInsertion */
    public String m_131189_() {
        return insertion;
    }

    /** getFont */
    public ResourceLocation m_131192_() {
        return font;
    }

    public Integer getColor() {
        return color;
    }

    public boolean isBold() {
        return bold;
    }

    public boolean isItalic() {
        return italic;
    }

    public boolean isUnderlined() {
        return underlined;
    }

    /** withInsertion */
    public Style m_131138_(String insertion) {
        return new Style(color, bold, italic, underlined, strikethrough, clickEvent, hoverEvent, insertion, font);
    }

    /** withClickEvent */
    public Style m_131142_(ClickEvent event) {
        return new Style(color, bold, italic, underlined, strikethrough, event, hoverEvent, insertion, font);
    }

    /** withHoverEvent */
    public Style m_131144_(HoverEvent event) {
        return new Style(color, bold, italic, underlined, strikethrough, clickEvent, event, insertion, font);
    }

    public Style withFont(ResourceLocation font) {
        return new Style(color, bold, italic, underlined, strikethrough, clickEvent, hoverEvent, insertion, font);
    }

    /** applyFormat */
    public Style m_131157_(ChatFormatting f) {
        switch (f) {
            case BOLD: return new Style(color, true, italic, underlined, strikethrough, clickEvent, hoverEvent, insertion, font);
            case ITALIC: return new Style(color, bold, true, underlined, strikethrough, clickEvent, hoverEvent, insertion, font);
            case UNDERLINE: return new Style(color, bold, italic, true, strikethrough, clickEvent, hoverEvent, insertion, font);
            case STRIKETHROUGH: return new Style(color, bold, italic, underlined, true, clickEvent, hoverEvent, insertion, font);
            case RESET: return f_131099_;
            default:
                return f.isColor() ? new Style(f.color, bold, italic, underlined, strikethrough, clickEvent, hoverEvent, insertion, font) : this;
        }
    }

    /** applyTo: this style over a parent's, unset parts inherited. */
    public Style m_131146_(Style parent) {
        if (this == f_131099_) return parent;
        if (parent == f_131099_) return this;
        // The flags are combined with OR here, so a child style can never turn off a parent's
        // bold. The game stores unset flags as null, which lets an explicit false override the
        // parent.
        return new Style(color != null ? color : parent.color, bold || parent.bold, italic || parent.italic,
                underlined || parent.underlined, strikethrough || parent.strikethrough,
                clickEvent != null ? clickEvent : parent.clickEvent, hoverEvent != null ? hoverEvent : parent.hoverEvent,
                insertion != null ? insertion : parent.insertion, font != null ? font : parent.font);
    }
}
