/*
 * Models one cell of the number pyramid: its position, the value shown or entered, the solution,
 * and whether it was prefilled. Also converts the cell to and from JSON.
 */
package com.telvino.sapphirepyramid.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PyramidCell {

    private int row;
    private int column;
    private Integer value;
    /**
     * The solution for this cell. value may differ from it, or be null, while the puzzle is
     * unsolved.
     */
    private Integer correction;
    private boolean prefilled;

    public PyramidCell(int row, int column) {
        this.row = row;
        this.column = column;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getColumn() {
        return column;
    }

    public void setColumn(int column) {
        this.column = column;
    }

    public Integer getValue() {
        return value;
    }

    public void setValue(Integer value) {
        this.value = value;
    }

    public Integer getCorrection() {
        return correction;
    }

    public void setCorrection(Integer correction) {
        this.correction = correction;
    }

    /**
     * A prefilled cell counts as correct whenever both numbers are set, even if they differ. Any
     * other cell must hold exactly its correction. A null on either side is never correct.
     */
    public boolean isCorrect() {
        return value != null && correction != null && (value.equals(correction) || prefilled);
    }

    public boolean isStatic() {
        return this.prefilled;
    }

    public void setIsStatic(boolean isStatic) {
        this.prefilled = isStatic;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("row", this.row);
        jsonObject.put("column", this.column);
        // value is written only when set. The JSON constructor checks has("value") and restores a
        // missing value as null.
        if(this.value != null) {
            jsonObject.put("value", this.value);
        }
        jsonObject.put("correction", this.correction);
        jsonObject.put("prefilled", this.prefilled);
        return jsonObject;
    }

    /**
     * row, column, correction and prefilled are read with getters that throw JSONException when
     * the key is absent.
     */
    public PyramidCell(JSONObject jsonObject) throws JSONException {
        this.row = jsonObject.getInt("row");
        this.column = jsonObject.getInt("column");
        if(jsonObject.has("value")) {
            this.value = jsonObject.getInt("value");
        }
        this.correction = jsonObject.getInt("correction");
        this.prefilled = jsonObject.getBoolean("prefilled");
    }
}
