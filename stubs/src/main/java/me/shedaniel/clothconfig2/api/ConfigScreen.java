// Working replacement of Cloth Config's API for this project's stand-in host: only what the mod calls, written from those calls.
package me.shedaniel.clothconfig2.api;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;

import org.lwjgl.glfw.GLFW;

import me.shedaniel.clothconfig2.api.ConfigListEntry.Kind;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The config screen: tabs for the categories, the selected category's entries (name on the left,
 * value box on the right), and Cancel / Save buttons at the bottom. Save runs every entry's save
 * consumer in category/entry order, then the saving runnable, then returns to the parent screen; it is
 * refused while any entry has an error. Cancel and Escape return to the parent without saving.
 */
public class ConfigScreen extends Screen {
    static final int TAB_Y = 24, TOP = 50, ROW = 24, BOX_W = 150;

    private final Screen parent;
    private final List<ConfigCategory> categories;
    private final Runnable savingRunnable;
    private int selected;
    private int scroll;
    private ConfigListEntry<?> focused;

    ConfigScreen(Component title, Screen parent, List<ConfigCategory> categories, Runnable savingRunnable) {
        super(title);
        this.parent = parent;
        this.categories = categories;
        this.savingRunnable = savingRunnable;
    }

    public Screen getParent() {
        return parent;
    }

    public List<ConfigCategory> getCategories() {
        return categories;
    }

    public ConfigCategory getSelectedCategory() {
        return categories.get(selected);
    }

    /** Selects the tab whose name has this text, as a click on it does. */
    public void selectCategory(String name) {
        for (int i = 0; i < categories.size(); i++) {
            if (categories.get(i).getName().getString().equals(name)) {
                selected = i;
                scroll = 0;
                focused = null;
                return;
            }
        }
        throw new NoSuchElementException("no category " + name);
    }

    /** Every entry, in category/entry order. */
    public List<ConfigListEntry<?>> getEntries() {
        List<ConfigListEntry<?>> all = new ArrayList<>();
        for (ConfigCategory c : categories) all.addAll(c.getEntries());
        return all;
    }

    /** The first entry (in category/entry order) whose field name has this text. */
    @SuppressWarnings("unchecked")
    public <T> ConfigListEntry<T> getEntry(String fieldName) {
        for (ConfigListEntry<?> e : getEntries()) {
            if (e.getFieldName().getString().equals(fieldName)) return (ConfigListEntry<T>) e;
        }
        throw new NoSuchElementException("no entry " + fieldName);
    }

    /** The first entry error, as "Field: message", if any. */
    public Optional<String> getSaveError() {
        for (ConfigListEntry<?> e : getEntries()) {
            Optional<String> error = e.getError();
            if (error.isPresent()) return Optional.of(e.getFieldName().getString() + ": " + error.get());
        }
        return Optional.empty();
    }

    public boolean canSave() {
        return getSaveError().isEmpty();
    }

    /** The Save button: false (nothing saved, screen stays) while an entry has an error. */
    public boolean save() {
        if (!canSave()) return false;
        for (ConfigListEntry<?> e : getEntries()) e.save();
        if (savingRunnable != null) savingRunnable.run();
        Minecraft.m_91087_().m_91152_(parent);
        return true;
    }

    /** onClose: back to the parent, nothing saved. */
    @Override
    public void m_7379_() {
        Minecraft.m_91087_().m_91152_(parent);
    }

    private List<ConfigListEntry<?>> rows() {
        return categories.isEmpty() ? List.of() : getSelectedCategory().getEntries();
    }

    private int visibleRows() {
        return Math.max(1, (f_96544_ - 32 - TOP) / ROW);
    }

    private Font font() {
        return f_96547_ != null ? f_96547_ : Minecraft.m_91087_().f_91062_;
    }

    /** render */
    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        Font font = font();
        int cx = f_96543_ / 2;
        g.m_280137_(font, f_96539_.getString(), cx, 8, 0xFFFFFF);
        int tabW = categories.isEmpty() ? 0 : f_96543_ / categories.size();
        for (int i = 0; i < categories.size(); i++) {
            g.m_280509_(i * tabW, TAB_Y, (i + 1) * tabW - 2, TAB_Y + 20, i == selected ? 0xFF555555 : 0xFF222222);
            g.m_280137_(font, categories.get(i).getName().getString(), i * tabW + tabW / 2, TAB_Y + 6, 0xFFFFFF);
        }
        List<Component> tooltip = null;
        List<ConfigListEntry<?>> rows = rows();
        for (int i = scroll; i < rows.size() && i < scroll + visibleRows(); i++) {
            ConfigListEntry<?> e = rows.get(i);
            int y = TOP + (i - scroll) * ROW;
            int color = e.isEnabled() ? 0xFFFFFF : 0x808080;
            g.m_280614_(font, e.getFieldName(), cx - BOX_W, y + 6, color, true);
            if (e.getKind() != Kind.TEXT) {
                g.m_280509_(cx, y, cx + BOX_W, y + 20, e == focused ? 0xFFA0A0A0 : 0xFF000000);
                g.m_280488_(font, e.getText(), cx + 4, y + 6, e.getError().isPresent() ? 0xFF5555 : color);
            }
            if (mouseY >= y && mouseY < y + 20 && mouseX >= cx - BOX_W && mouseX < cx + BOX_W && !e.getTooltip().isEmpty()) {
                tooltip = e.getTooltip();
            }
        }
        getSaveError().ifPresent(err -> g.m_280137_(font, err, cx, f_96544_ - 40, 0xFF5555));
        int by = f_96544_ - 26;
        g.m_280509_(cx - 154, by, cx - 4, by + 20, 0xFF333333);
        g.m_280137_(font, "Cancel", cx - 79, by + 6, 0xFFFFFF);
        g.m_280509_(cx + 4, by, cx + 154, by + 20, 0xFF333333);
        g.m_280137_(font, "Save", cx + 79, by + 6, canSave() ? 0xFFFFFF : 0x808080);
        if (tooltip != null) g.m_280666_(font, tooltip, mouseX, mouseY);
    }

    /** mouseClicked: tabs, Cancel / Save, and the entries' value boxes. */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        int cx = f_96543_ / 2;
        focused = null;
        if (mouseY >= TAB_Y && mouseY < TAB_Y + 20 && !categories.isEmpty()) {
            int i = (int) (mouseX / (f_96543_ / categories.size()));
            if (i >= 0 && i < categories.size()) {
                selected = i;
                scroll = 0;
                return true;
            }
        }
        int by = f_96544_ - 26;
        if (mouseY >= by && mouseY < by + 20) {
            if (mouseX >= cx - 154 && mouseX < cx - 4) {
                m_7379_();
                return true;
            }
            if (mouseX >= cx + 4 && mouseX < cx + 154) return save();
        }
        List<ConfigListEntry<?>> rows = rows();
        for (int i = scroll; i < rows.size() && i < scroll + visibleRows(); i++) {
            ConfigListEntry<?> e = rows.get(i);
            int y = TOP + (i - scroll) * ROW;
            if (mouseY < y || mouseY >= y + 20 || mouseX < cx || mouseX >= cx + BOX_W || !e.isEnabled()) continue;
            switch (e.getKind()) {
                case BOOLEAN, ENUM -> e.toggle();
                case INT_FIELD, STRING -> focused = e;
                case INT_SLIDER -> {
                    int min = e.getMin(), max = e.getMax();
                    e.setText(String.valueOf(min + Math.round((float) ((mouseX - cx) * (max - min) / (BOX_W - 1)))));
                }
                default -> {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /** charTyped: into the focused int or string field. */
    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        return focused != null && focused.setText(focused.getText() + codePoint);
    }

    /** keyPressed: Backspace edits the focused field, Enter leaves it, Escape closes without saving. */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (focused != null && keyCode == GLFW.GLFW_KEY_BACKSPACE) {
            String text = focused.getText();
            return !text.isEmpty() && focused.setText(text.substring(0, text.length() - 1));
        }
        if (focused != null && (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)) {
            focused = null;
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /** mouseScrolled: moves the entry list one row per notch. */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int maxScroll = Math.max(0, rows().size() - visibleRows());
        scroll = Math.max(0, Math.min(maxScroll, scroll - (int) Math.signum(delta)));
        return true;
    }
}
