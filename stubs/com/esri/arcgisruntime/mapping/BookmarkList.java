// Stand-in for the map SDK: a map's bookmarks.
package com.esri.arcgisruntime.mapping;

import java.util.concurrent.CopyOnWriteArrayList;

public final class BookmarkList extends CopyOnWriteArrayList<Bookmark> {

  BookmarkList() {
  }
}
