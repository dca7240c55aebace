// Stands in for JBuilder's com.borland.jbcl.layout.PaneLayout (no registry serves that library): a
// small working layout with only what EventOptionsFrame uses (a root pane split by later panes).
package com.borland.jbcl.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Components are laid out in the order added: the "Root" one fills the container, and each later
 * one takes its proportion of the named component's area on its side, leaving that component the
 * rest.
 */
public class PaneLayout implements LayoutManager2
{
  private ArrayList components = new ArrayList();
  private ArrayList constraints = new ArrayList();

  public void addLayoutComponent(Component component, Object constraint)
  {
    components.add(component);
    constraints.add(constraint);
  }

  public void addLayoutComponent(String name, Component component) {}

  public void removeLayoutComponent(Component component)
  {
    int index = components.indexOf(component);
    if (index >= 0)
    {
      components.remove(index);
      constraints.remove(index);
    }
  }

  // areas as {x, y, width, height}, scaled to the given size
  private HashMap areas(double width, double height)
  {
    HashMap areas = new HashMap();
    for (int index = 0; index < constraints.size(); index++)
    {
      PaneConstraints constraint = (PaneConstraints)constraints.get(index);
      double[] split = (double[])areas.get(constraint.splitComponentName);
      if (split == null || constraint.position.equals("Root"))
      {
        areas.put(constraint.name, new double[] {0, 0, width, height});
        continue;
      }
      double[] area = (double[])split.clone();
      if (constraint.position.equals("Top") || constraint.position.equals("Bottom"))
      {
        area[3] = split[3] * constraint.proportion;
        split[3] -= area[3];
        if (constraint.position.equals("Top"))
          split[1] += area[3];
        else
          area[1] = split[1] + split[3];
      }
      else
      {
        area[2] = split[2] * constraint.proportion;
        split[2] -= area[2];
        if (constraint.position.equals("Left"))
          split[0] += area[2];
        else
          area[0] = split[0] + split[2];
      }
      areas.put(constraint.name, area);
    }
    return areas;
  }

  public void layoutContainer(Container parent)
  {
    Insets insets = parent.getInsets();
    HashMap areas = areas(parent.getWidth() - insets.left - insets.right,
                          parent.getHeight() - insets.top - insets.bottom);
    for (int index = 0; index < components.size(); index++)
    {
      double[] area = (double[])areas.get(((PaneConstraints)constraints.get(index)).name);
      ((Component)components.get(index)).setBounds(insets.left + (int)area[0], insets.top + (int)area[1],
                                                    (int)area[2], (int)area[3]);
    }
  }

  private Dimension size(Container parent, boolean preferred)
  {
    // big enough that every component gets its size from its share of the whole
    HashMap areas = areas(1, 1);
    double width = 0, height = 0;
    for (int index = 0; index < components.size(); index++)
    {
      Component component = (Component)components.get(index);
      Dimension size = preferred ? component.getPreferredSize() : component.getMinimumSize();
      double[] area = (double[])areas.get(((PaneConstraints)constraints.get(index)).name);
      width = Math.max(width, area[2] > 0 ? size.width / area[2] : 0);
      height = Math.max(height, area[3] > 0 ? size.height / area[3] : 0);
    }
    Insets insets = parent.getInsets();
    return new Dimension((int)width + insets.left + insets.right, (int)height + insets.top + insets.bottom);
  }

  public Dimension preferredLayoutSize(Container parent)
  {
    return size(parent, true);
  }

  public Dimension minimumLayoutSize(Container parent)
  {
    return size(parent, false);
  }

  public Dimension maximumLayoutSize(Container parent)
  {
    return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
  }

  public float getLayoutAlignmentX(Container parent)
  {
    return 0.5f;
  }

  public float getLayoutAlignmentY(Container parent)
  {
    return 0.5f;
  }

  public void invalidateLayout(Container parent) {}
}
