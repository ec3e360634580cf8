/*
 * Sets how ToolGroup cycles: SWAPPABLE includes the main tool, INDICATOR cycles only the
 * alternatives.
 */
package krw.mods.chimage.client.editor.tools;

public enum ToolGroupMode { SWAPPABLE, INDICATOR }
