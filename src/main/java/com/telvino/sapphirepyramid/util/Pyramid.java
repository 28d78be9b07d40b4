package com.telvino.sapphirepyramid.util;

import java.util.ArrayList;

/**
 * Simple data structure helper class to represent a pyramid as an array of rows, where each row is an array of items.
 * It thinks of a pyramid as an isosceles right triangle.
 *
 * The row and item indices start from zero: row 0 is the top of the pyramid, and item 0 is the first item in each row.
 * <pre>                  0
 *          1     2
 *   3      4      5
 *   6      7      8       9
 * </pre>
 * Thus, item at the row 2 and location 1 would be 4, and row 3 item 1 would be 7.
 *
 * @param <T> data type of items in a pyramid.
 */
public class Pyramid<T> {

    private ArrayList<PyramidRow<T>> rows;

    /**
     * Row i gets i + 1 null slots, so n rows hold n(n + 1) / 2 items; for example, 4 rows hold 10.
     * A negative count makes the ArrayList constructor throw.
     */
    public Pyramid(int rows) {
        this.rows = new ArrayList<>(rows);
        for (int i = 0; i < rows; i++) {
            this.rows.add(new PyramidRow<T>(i + 1));
        }
    }

    public int rowsCount() {
        return rows == null ? 0 : rows.size();
    }

    public int itemsCount() {
        int itemsCount = 0;
        if (rows != null) {
            for (int i = 0; i < rows.size(); i++) {
                itemsCount += rows.get(i).itemsCount();
            }
        }
        return itemsCount;
    }

    /**
     * Returns a new array, so replacing its entries leaves the pyramid unchanged. The PyramidRow
     * objects in it are the same ones the pyramid holds.
     */
    public PyramidRow<T>[] rowsArray() {
        if (rows != null) {
            @SuppressWarnings("unchecked")
            PyramidRow<T>[] rowsArray = (PyramidRow<T>[]) rows.toArray(new PyramidRow[0]);
            return rowsArray;
        }
        return null;
    }

    public PyramidRow<T> row(int rowIndex) {
        if (rows != null) {
            // A row index outside 0..rowsCount()-1 throws IndexOutOfBoundsException; null is
            // returned only when rows is null.
            return rows.get(rowIndex);
        }
        return null;
    }

    /**
     * Rows are concatenated top to bottom and left to right, so list index k matches the item
     * numbering in the class comment.
     */
    public ArrayList<T> items() {
        ArrayList<T> itemsArray = null;
        if (rows != null) {
            itemsArray = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) {
                itemsArray.addAll(rows.get(i).itemsArray());
            }
        }
        return itemsArray;
    }

    public T item(int rowIndex, int locationIndex) {
        PyramidRow<T> pyramidRow = row(rowIndex);
        if (pyramidRow != null) {
            return pyramidRow.item(locationIndex);
        }
        return null;
    }

    public void set(int rowIndex, int locationIndex, T item) {
        PyramidRow<T> pyramidRow = row(rowIndex);
        if (pyramidRow != null) {
            pyramidRow.set(locationIndex, item);
        }
    }

    /**
     * The new row is stored without a size check, so callers must pass one with rowIndex + 1 items
     * to keep the triangle shape.
     */
    public void set(int rowIndex, PyramidRow<T> row) {
        if (rows != null) {
            rows.set(rowIndex, row);
        }
    }

    public static class PyramidRow<T> {

        private ArrayList<T> items;

        /**
         * Slots are pre-filled with null because ArrayList.set only replaces existing indices and
         * would throw on an empty list.
         */
        public PyramidRow(int itemsCount) {
            items = new ArrayList<T>(itemsCount);
            for (int i = 0; i < itemsCount; i++) {
                items.add(null);
            }
        }

        public int itemsCount() {
            int itemsCount = 0;
            if (items != null) {
                itemsCount += items.size();
            }
            return itemsCount;
        }

        /**
         * Returns the row's own list, so changes made through it change the row.
         */
        public ArrayList<T> itemsArray() {
            if (items != null) {
                return items;
            }
            return null;
        }

        public T item(int locationIndex) {
            if (items != null) {
                return items.get(locationIndex);
            }
            return null;
        }

        public void set(int locationIndex, T item) {
            if (items != null) {
                items.set(locationIndex, item);
            }
        }
    }
}
