/*
 * Holds a label and a detail string; toString joins them, label first, with a separator from
 * ResourceLookup.
 */
package com.torvitix;

/** a label and detail pair */
public class LabeledPair
{
  private String detail = "";
  private String label = "";
  
  public LabeledPair(String label, String detail)
  { this.detail = detail;
    this.label = label;
  }

  public String getDetail()
  { return detail; }

  public String getLabel()
  { return label; }

  @Override
  public String toString()
  { return label+ResourceLookup.valueOf(158, "")+detail; }

}
