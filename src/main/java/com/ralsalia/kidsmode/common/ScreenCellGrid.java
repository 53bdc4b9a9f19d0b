package com.ralsalia.kidsmode.common;

import com.ralsalia.kidsmode.data.ItemInfo;

/**
 * Which cells of one screen are taken, indexed [x][y].
 */
public class ScreenCellGrid {
    public final boolean[][] occupied;

    public ScreenCellGrid(int countX, int countY) {
        occupied = new boolean[countX][countY];
    }

    /**
     * Marks the cells the item spans, as far as they lie inside the grid.
     */
    public void markCells(ItemInfo item, boolean value) {
        for (int x = Math.max(0, item.cellX); x < item.cellX + item.spanX && x < occupied.length; x++) {
            for (int y = Math.max(0, item.cellY); y < item.cellY + item.spanY && y < occupied[x].length; y++) {
                occupied[x][y] = value;
            }
        }
    }
}
