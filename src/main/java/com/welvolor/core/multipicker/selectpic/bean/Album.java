/*
 * The list and the map hold the same folders. The list gives order and index access, and the map
 * gives lookup by name. addAlbumItem and clear change both together, so they match as long as the
 * public albumItems list is not edited directly.
 */
package com.welvolor.core.multipicker.selectpic.bean;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * 相册: the media folders in insertion order, found by index or by name. Adding a name already
 * present does nothing.
 */
public class Album {
    public ArrayList<MediaFolder> albumItems = new ArrayList<>();
    private final LinkedHashMap<String, MediaFolder> byName = new LinkedHashMap<>();

    public void clear() {
        albumItems.clear();
        byName.clear();
    }

    public boolean isEmpty() {
        return albumItems.isEmpty();
    }

    public void addAlbumItem(Integer folderId, String name, String folderPath, String coverPath) {
        // The first folder with a given name wins. A later folder with the same name but a
        // different path or id is dropped.
        if (byName.containsKey(name)) {
            return;
        }
        // A null folderId is stored as 0.
        MediaFolder folder = new MediaFolder(folderId == null ? 0 : folderId, name, folderPath, coverPath);
        byName.put(name, folder);
        albumItems.add(folder);
    }

    public MediaFolder getAlbumItem(String name) {
        return byName.get(name);
    }

    public MediaFolder getAlbumItem(int index) {
        // An index outside 0 to size-1 makes ArrayList throw IndexOutOfBoundsException.
        return albumItems.get(index);
    }
}
