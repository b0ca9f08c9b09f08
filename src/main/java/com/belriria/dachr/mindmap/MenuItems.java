/*
 * Builds the flat entry list for the map browser from the store. For each requested type in turn
 * it adds folders and then map files, optionally preceded by section headers, and closes with a
 * footer when anything was added. Every item entry keeps a reference to the header it falls under,
 * or null without headers. The sort type also chooses how file entries are grouped under date
 * headers. Stable ids are made by joining numbers as decimal digits.
 */
package com.belriria.dachr.mindmap;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

public class MenuItems {
    /**
     * Folders are stored with view type 1 and maps with view type 0. The header passed in is the
     * section this entry belongs to.
     */
    public static class ItemEntry extends MenuEntry implements SelectableAdapter.HeaderedItem {
        private MindMapInfo item;
        private int type;
        private SectionHeader header;

        public ItemEntry(SectionHeader header, MindMapInfo item, long id, int type) {
            super(id);
            this.item = item;
            this.type = type;
            this.header = header;
        }

        @Override
        public int getViewType() {
            return type;
        }

        public void setItem(MindMapInfo item) {
            this.item = item;
        }

        @Override
        public boolean isSelectable() {
            return true;
        }

        @Override
        public SelectableAdapter.Header getHeader() {
            return header;
        }

        public MindMapInfo getItem() {
            return item;
        }
    }

    static class PlaceholderHolder extends SectionAdapter.RippleViewHolder {

        PlaceholderHolder(View placeholderView) {
            super(placeholderView);
        }
    }

    public static class SectionHolder extends SectionAdapter.RippleViewHolder {
        TextView titleView;

        SectionHolder(View headerView) {
            super(headerView);
            titleView = headerView.findViewById(R.id.section_title);
        }

        public void setTitle(String title){
            titleView.setText(title);
        }
    }

    public static class FooterItem extends MenuEntry implements SelectableAdapter.Footer {
        public FooterItem() {
            // The footer and the folder and files headers use fixed negative ids, -3, -2 and -1,
            // unlike the joined ids of the other entries.
            super(-3);
        }

        @Override
        public int getViewType() {
            return 3;
        }

        @Override
        public boolean isSelectable() {
            return false;
        }
    }

    public static class SectionHeader extends MenuEntry implements SelectableAdapter.Header {
        String title;

        SectionHeader(String title, long id){
            super(id);
            this.title = title;
        }

        @Override
        public int getViewType() {
            return 2;
        }

        @Override
        public boolean isSelectable() {
            return false;
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * Uses no exclusions and turns on both headers and footer.
     */
    public static Vector<MenuEntry> buildMenuWithDefaults(Context context,
                                               MindMapStore store,
                                               String textFilter,
                                               int sortType,
                                               int currentFolder,
                                               int... types){
        return buildMenu(context, store, textFilter, sortType, currentFolder, null, true, true, types);
    }

    private static long makeId(long type, int id){
        return joinIds(type, id);
    }

    private static long dateId(Date date){
        return joinIds(3, date.getTime());
    }

    /**
     * Concatenates the decimal forms: joinIds(2, 45) builds "245" and returns 245. Long.valueOf
     * throws NumberFormatException when the digits exceed a long's range.
     */
    public static long joinIds(long... ids) {
        StringBuilder idBuilder = new StringBuilder(ids.length);
        for(long id : ids) {
            idBuilder.append(id);
        }

        return Long.valueOf(idBuilder.toString());
    }

    public static Vector<MenuEntry> buildMenu(Context context,
                                              MindMapStore store,
                                              String textFilter,
                                              int sortType,
                                              int currentFolder,
                                              ArrayList<Integer> excludeIds,
                                              boolean addHeaders,
                                              boolean addFooter,
                                              int...types){
        SubtitleSource subtitleSource = null;

        // Sort type 0 gives no subtitles, 1 gives created dates and 2 gives last-edited dates.
        if(sortType == 0) subtitleSource = new SubtitleSource.NoSubtitle();
        if(sortType == 1) subtitleSource = new SubtitleSource.CreatedSubtitle();
        if(sortType == 2) subtitleSource = new SubtitleSource.LastEditedSubtitle();

        Vector<MenuEntry> menuItems = new Vector<>();

        // 0: folders, 1: files
        for(int type : types){
            // Entries follow the order of the types array, and a repeated type adds its entries
            // twice.
            if(type == 0) addFolders(context, store, menuItems, sortType, textFilter, currentFolder, excludeIds, addHeaders);
            if(type == 1) addFiles(context, store, menuItems, textFilter, subtitleSource, sortType, currentFolder, addHeaders);

        }

        // An empty result gets no footer, so callers can detect "nothing found" by the list being
        // empty.
        if(addFooter && menuItems.size() > 0)
            menuItems.add(new FooterItem());

        return menuItems;
    }

    private static void addFolders(Context context, MindMapStore store, Vector<MenuEntry> menuItems, int sortType, String textFilter, int currentFolder, ArrayList<Integer> excludeIds, boolean addHeader){
        // Ids in excludeIds are handed to the store, which does the filtering.
        Vector<MapFile> folders = store.loadFolders(currentFolder, sortType, textFilter, excludeIds);
        SectionHeader section = null;
        if(!folders.isEmpty()) {
            if(addHeader){
                // A single header covers all folders. Without headers, section stays null and each
                // entry's header is null.
                section = new SectionHeader(context.getResources().getString(R.string.menu_folders), -2);
                menuItems.add(section);
            }
            for(MapFile folder : folders) {
                // Folder ids take the prefix 1, so folder 7 becomes id 17.
                menuItems.add(new ItemEntry(section, folder, makeId(1, folder.getId()), 1));
            }
        }
    }

    private static void addFiles(Context context,
                                 MindMapStore store,
                                 Vector<MenuEntry> menuItems,
                                 String textFilter,
                                 SubtitleSource subtitleSource,
                                 int sortType,
                                 int currentFolder,
                                 boolean addHeaders){
        Vector<MapInfo> mapInfos = store.loadMaps(currentFolder, sortType, textFilter);
        SectionHeader section = null;

        // The plain "files" header appears only for sort type 0. For other sorts the headers come
        // from the subtitle source inside the loop.
        if(!mapInfos.isEmpty() && sortType == 0 && addHeaders) {
            section = new SectionHeader(context.getResources().getString(R.string.menu_files), -1);
            menuItems.add(section);
        }

        if(mapInfos.isEmpty()) return;

        for(MapInfo mapInfo : mapInfos) {
            // A new date header is inserted whenever the subtitle source says this map starts a
            // group, and the following maps keep pointing to it. Its id joins 3 with the created
            // time in milliseconds.
            if(addHeaders && subtitleSource.appliesTo(mapInfo)){
                section = new SectionHeader(subtitleSource.buildText(context), dateId(mapInfo.getCreatedDate()));
                menuItems.add(section);
            }

            // Map ids take the prefix 2, so map 7 becomes id 27.
            menuItems.add(new ItemEntry(section, mapInfo, makeId(2, mapInfo.getId()), 0));
        }
    }
}
