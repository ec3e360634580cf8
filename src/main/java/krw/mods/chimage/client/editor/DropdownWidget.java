/*
 * A combo box that the owning screen drives by calling render, mouseClicked, mouseScrolled,
 * charTyped and keyPressed. Its list is pinnedOptions followed by options, with duplicates
 * dropped. When custom input is allowed and the box is focused, the typed text narrows the list to
 * entries containing it, ignoring case. Rows are 12 pixels tall below the box, with up to
 * maxVisibleItems shown starting at scrollOffset. Typing writes both customInputValue and
 * selectedValue, so the typed text becomes the selection.
 */
package krw.mods.chimage.client.editor;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

import org.lwjgl.glfw.GLFW;

public class DropdownWidget {
    public int x, y, width, height;
    public List<String> options = new ArrayList<>();
    public List<String> pinnedOptions = new ArrayList<>();
    public String selectedValue;
    public boolean isOpen = false;
    public int scrollOffset = 0;
    public int maxVisibleItems = 8;
    public boolean allowCustomInput = false;
    public boolean isFocused = false;
    public String customInputValue = "";
    /**
     * Non-pinned options that pass this test are drawn in 0x55FF55.
     */
    public Predicate<String> highlightPredicate = null;

    public DropdownWidget(int x, int y, int width, int height, String initialValue) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.selectedValue = initialValue;
        this.customInputValue = initialValue;
    }

    /**
     * Filters on selectedValue, which equals the typed text after any edit. Example: "st" keeps
     * "Stone" and "Cast". Empty text or an unfocused box lists everything.
     */
    public List<String> getVisibleOptions() {
        List<String> allOpts = new ArrayList<>();
        if (isFocused && allowCustomInput && !selectedValue.isEmpty()) {
            String lower = selectedValue.toLowerCase();
            for (String opt : pinnedOptions) {
                if (opt.toLowerCase().contains(lower) && !allOpts.contains(opt)) {
                    allOpts.add(opt);
                }
            }
            for (String opt : options) {
                if (opt.toLowerCase().contains(lower) && !allOpts.contains(opt)) {
                    allOpts.add(opt);
                }
            }
        } else {
            allOpts.addAll(pinnedOptions);
            for (String opt : options) {
                if (!allOpts.contains(opt)) allOpts.add(opt);
            }
        }
        return allOpts;
    }

    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, Font font) {
        guiGraphics.m_280168_().m_85836_();
        guiGraphics.m_280168_().m_252880_(0.0F, 0.0F, 500.0F);
        // The right 14 pixels form a separate arrow area, which mouseClicked treats as the list
        // toggle.
        int boxColor = this.isFocused ? 0xFFFFFFFF : 0xFFAAAAAA;
        guiGraphics.m_280509_(x, y, x + width, y + height, boxColor);
        guiGraphics.m_280509_(x + 1, y + 1, x + width - 15, y + height - 1, 0xFF000000);
        guiGraphics.m_280509_(x + width - 14, y + 1, x + width - 1, y + height - 1, 0xFF444444);
        guiGraphics.m_280056_(font, "v", x + width - 11, y + 3, 0xFFFFFF, false);
        
        // "_" is appended during the first 500 ms of each second, so the caret blinks once per
        // second.
        String displayStr = (this.allowCustomInput && this.isFocused) 
            ? this.customInputValue + ((System.currentTimeMillis() % 1000L < 500L) ? "_" : "")
            : this.selectedValue;

        String trunc = displayStr;
        while (font.m_92895_(trunc) > width - 20 && trunc.length() > 0) trunc = trunc.substring(0, trunc.length()-1);
        guiGraphics.m_280056_(font, trunc, x + 4, y + 4, 0xFFFFFF, false);

        if (isOpen) {
            List<String> allOpts = getVisibleOptions();
            // Example: 20 options with maxVisibleItems 8 give a 96-pixel list.
            int listHeight = Math.min(allOpts.size(), maxVisibleItems) * 12;
            int listY = y + height;
            guiGraphics.m_280509_(x, listY, x + width, listY + listHeight, 0xFF222222);
            for (int i = 0; i < maxVisibleItems; i++) {
                int dataIndex = scrollOffset + i;
                if (dataIndex >= allOpts.size()) break;
                String opt = allOpts.get(dataIndex);
                int itemY = listY + i * 12;
                // Both row edges are inclusive, so a cursor on a boundary pixel highlights two
                // adjacent rows.
                boolean hovered = mouseX >= x && mouseX <= x + width && mouseY >= itemY && mouseY <= itemY + 12;
                if (hovered) {
                    guiGraphics.m_280509_(x, itemY, x + width, itemY + 12, 0xFF555555);
                }
                
                // Pinned entries sort first, so an index below the pinned count that also matches
                // a pinned entry gets the 0xFFFFAA color.
                boolean isPinned = dataIndex < pinnedOptions.size() && pinnedOptions.contains(opt);
                int color = 0xFFFFFF;
                if (isPinned) color = 0xFFFFAA;
                else if (this.highlightPredicate != null && this.highlightPredicate.test(opt)) color = 0x55FF55;

                String oTrunc = opt;
                while (font.m_92895_(oTrunc) > width - 8 && oTrunc.length() > 0) oTrunc = oTrunc.substring(0, oTrunc.length()-1);
                guiGraphics.m_280056_(font, oTrunc, x + 4, itemY + 2, color, false);
            }
        }
        guiGraphics.m_280168_().m_85849_();
    }

    /**
     * Any button other than the first closes the list, drops focus and is not consumed.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0) {
            isFocused = false;
            this.isOpen = false;
            return false;
        }

        if (isOpen) {
            List<String> allOpts = getVisibleOptions();
            int listHeight = Math.min(allOpts.size(), maxVisibleItems) * 12;
            int listY = y + height;
            if (mouseX >= x && mouseX <= x + width && mouseY >= listY && mouseY <= listY + listHeight) {
                // Row index is the pixel offset divided by 12 plus the scroll. Example: 30 pixels
                // below listY with offset 4 selects entry 6.
                int index = scrollOffset + (int)((mouseY - listY) / 12);
                if (index >= 0 && index < allOpts.size()) {
                    selectedValue = allOpts.get(index);
                    customInputValue = selectedValue;
                    isOpen = false;
                    isFocused = false;
                    return true;
                }
            }
        }

        // The right 15 pixels toggle the list and drop focus. The text area focuses for typing and
        // closes the list when custom input is allowed, and otherwise toggles the list.
        if (mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height) {
            if (mouseX >= x + width - 15) {
                isOpen = !isOpen;
                isFocused = false;
            } else {
                if (allowCustomInput) {
                    isFocused = true;
                    isOpen = false;
                } else {
                    isOpen = !isOpen;
                }
            }
            return true;
        }
        
        // A press anywhere else closes and unfocuses the widget and is left for other handlers.
        isFocused = false;
        isOpen = false;
        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double amount) {
        if (!isOpen) return false;
        // Builds the same list as getVisibleOptions, so scroll limits match what render shows.
        List<String> allOpts = new ArrayList<>();
        if (isFocused && allowCustomInput && !selectedValue.isEmpty()) {
            String lower = selectedValue.toLowerCase();
            for (String opt : pinnedOptions) if (opt.toLowerCase().contains(lower) && !allOpts.contains(opt)) allOpts.add(opt);
            for (String opt : options) if (opt.toLowerCase().contains(lower) && !allOpts.contains(opt)) allOpts.add(opt);
        } else {
            allOpts.addAll(pinnedOptions);
            for (String opt : options) if (!allOpts.contains(opt)) allOpts.add(opt);
        }
        int listHeight = Math.min(allOpts.size(), maxVisibleItems) * 12;
        int listY = y + height;
        if (mouseX >= x && mouseX <= x + width && mouseY >= listY && mouseY <= listY + listHeight) {
            if (amount > 0) scrollOffset = Math.max(0, scrollOffset - 1);
            else if (amount < 0) scrollOffset = Math.min(Math.max(0, allOpts.size() - maxVisibleItems), scrollOffset + 1);
            return true;
        }
        return false;
    }

    /**
     * Resets the scroll so the newly filtered matches start at the top.
     */
    public boolean charTyped(char codePoint, int modifiers) {
        if (isFocused && allowCustomInput) {
            customInputValue += codePoint;
            selectedValue = customInputValue;
            isOpen = true;
            scrollOffset = 0;
            return true;
        }
        return false;
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (isFocused && allowCustomInput) {
            // Backspace on empty text changes nothing but is still consumed below.
            if (keyCode == GLFW.GLFW_KEY_BACKSPACE && customInputValue.length() > 0) {
                customInputValue = customInputValue.substring(0, customInputValue.length() - 1);
                selectedValue = customInputValue;
                isOpen = true;
                scrollOffset = 0;
                return true;
            } else if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                isFocused = false;
                return true;
            }
            return true; // Consume all keys when focused
        }
        return false;
    }
}
