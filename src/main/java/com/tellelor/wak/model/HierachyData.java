/*
 * Builds a tree of grouped rows. Each node carries a key, an optional list of child nodes and an
 * optional list of rows, and each list is created on its first add. getChild looks up a key one
 * level down. getFirstRow searches depth-first for the first row held by a node with no child
 * list.
 */
package com.tellelor.wak.model;

import java.util.ArrayList;
import java.util.List;

public class HierachyData {
  public Object hierachyKey;

  public List<HierachyData> childs;
  public List<Object[]>     rows;
  public int                totalRowCount;
  public HierachyData       totalData;

  public void addChild( HierachyData child ) {
    if ( childs == null )
      childs = new ArrayList<HierachyData>();
    childs.add( child );
  }

  public void removeChild( HierachyData child ) {
    if ( childs != null )
      childs.remove( child );
  }

  public void removeAllChild() {
    if ( childs != null )
      childs.clear();
  }

  public HierachyData getChild( Object key ) {
    if ( childs == null )
      return null;

    for ( HierachyData child : childs ) {
      // A null key matches only a child whose key is null, so equals is never called on null.
      if ( key == null ) {
        if ( child.hierachyKey == null )
          return child;
      }
      else {
        if ( child.hierachyKey != null && child.hierachyKey.equals( key ) )
          return child;
      }
    }
    return null;
  }

  public Object[] getFirstRow() {
    // Once the child list exists, even if removeAllChild has emptied it, only the children are
    // searched and this node's own rows are skipped.
    if ( childs == null ) {
      if ( rows == null || rows.isEmpty() )
        return null;
      return rows.get( 0 );
    }

    // Children are tried in insertion order; the first non-null row wins, and subtrees without
    // rows are passed over.
    for ( HierachyData child : childs ) {
      Object[] row = child.getFirstRow();
      if ( row != null )
        return row;
    }
    return null;
  }

  public void addRow( Object[] row ) {
    if ( rows == null )
      rows = new ArrayList<Object[]>();
    rows.add( row );
  }

  public void removeRow( Object[] row ) {
    if ( rows != null )
      rows.remove( row );
  }

  public void removeAllRow() {
    if ( rows != null )
      rows.clear();
  }
}
