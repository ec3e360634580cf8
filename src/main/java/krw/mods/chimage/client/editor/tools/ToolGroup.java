package krw.mods.chimage.client.editor.tools;

import java.util.ArrayList;
import java.util.List;

/**
 * One toolbar slot that holds a main tool plus alternatives, and tracks which of them is currently
 * active.
 */
public class ToolGroup {
    public ToolGroupMode mode;
    public ITool mainTool;
    public List<ITool> altTools = new ArrayList<>();
    public ITool activeAltTool;
    public boolean isExpanded = false;

    public ToolGroup(ToolGroupMode mode, ITool mainTool) {
        this.mode = mode;
        this.mainTool = mainTool;
        this.activeAltTool = mainTool; // Start with the main tool active.
    }

    public void addAlternative(ITool tool) {
        altTools.add(tool);
        // When adding the first alternative, set it as active for the INDICATOR mode.
        if (this.mode == ToolGroupMode.INDICATOR && this.activeAltTool == this.mainTool) {
            this.activeAltTool = tool;
        }
    }

    public ITool getEffectiveTool() {
        if (mode == ToolGroupMode.INDICATOR) {
            return activeAltTool != null ? activeAltTool : mainTool;
        }
        return activeAltTool;
    }

    public void cycleTool() {
        if (altTools.isEmpty()) return;

        if (mode == ToolGroupMode.SWAPPABLE) {
            // SWAPPABLE mode cycles through the main tool and then each alternative, wrapping back
            // to the main tool.
            List<ITool> all = new ArrayList<>();
            all.add(mainTool);
            all.addAll(altTools);
            int idx = all.indexOf(activeAltTool);
            if (idx == -1) { // If active tool is somehow not in list, default to first.
                idx = 0;
            }
            activeAltTool = all.get((idx + 1) % all.size());
        } else if (mode == ToolGroupMode.INDICATOR) {
            // INDICATOR mode never returns to the main tool; it only rotates among the
            // alternatives.
            int idx = altTools.indexOf(activeAltTool);
            if (idx == -1) { // If active alt is mainTool, default to first alt.
                idx = 0;
            }
            activeAltTool = altTools.get((idx + 1) % altTools.size());
        }
    }
}
