// Stands in for JBuilder's com.borland.jbcl.layout.PaneConstraints (no registry serves that library):
// only the constructor EventOptionsFrame calls.
package com.borland.jbcl.layout;

/**
 * Names a component and says which earlier component's area it splits: position "Root" (the
 * whole container), "Top", "Bottom", "Left" or "Right", taking proportion of that area.
 */
public class PaneConstraints
{
  public String name;
  public String splitComponentName;
  public String position;
  public float proportion;

  public PaneConstraints(String name, String splitComponentName, String position, float proportion)
  {
    this.name = name;
    this.splitComponentName = splitComponentName;
    this.position = position;
    this.proportion = proportion;
  }
}
